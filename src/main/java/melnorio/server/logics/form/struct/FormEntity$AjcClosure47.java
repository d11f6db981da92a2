/*
 * Lets around advice proceed into FormEntity's getBaseComponents body, using the instance and
 * JoinPoint captured at construction.
 */
package melnorio.server.logics.form.struct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure47 extends AroundClosure {
    public FormEntity$AjcClosure47(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slot 0 must hold the FormEntity and slot 1 the JoinPoint, or the casts fail.
        return FormEntity.getBaseComponents_aroundBody46((FormEntity)state[0], (JoinPoint)state[1]);
    }
}
