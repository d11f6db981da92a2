/*
 * Lets around advice proceed into FormEntity's getPivotMeasureProps body, using the instance and
 * JoinPoint captured at construction.
 */
package melnorio.server.logics.form.struct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure3 extends AroundClosure {
    public FormEntity$AjcClosure3(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The result is returned as is, with no boxing, because the body method already returns an
        // object.
        return FormEntity.getPivotMeasureProps_aroundBody2((FormEntity)state[0], (JoinPoint)state[1]);
    }
}
