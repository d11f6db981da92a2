/*
 * Lets around advice proceed into FormEntity's getAllGroupProperties body with arguments captured
 * when the closure was built.
 */
package melnorio.server.logics.form.struct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure11 extends AroundClosure {
    public FormEntity$AjcClosure11(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // Reads the captured array, not run's parameter: slot 0 is the FormEntity, slot 1 the
        // JoinPoint.
        Object[] state = this.state;
        return FormEntity.getAllGroupProperties_aroundBody10((FormEntity)state[0], (JoinPoint)state[1]);
    }
}
