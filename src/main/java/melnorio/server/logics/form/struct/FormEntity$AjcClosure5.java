/*
 * Lets around advice proceed into FormEntity's getUserPrefsHiddenProperties body, using the
 * instance and JoinPoint captured at construction.
 */
package melnorio.server.logics.form.struct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure5 extends AroundClosure {
    public FormEntity$AjcClosure5(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The values are taken from this.state, the array handed to the constructor, rather than
        // from run's parameter.
        return FormEntity.getUserPrefsHiddenProperties_aroundBody4((FormEntity)state[0], (JoinPoint)state[1]);
    }
}
