/*
 * Lets around advice proceed into FormEntity's findChangedProperties body by unpacking four
 * captured slots: the instance, an OrderEntity, a boxed boolean flag and the JoinPoint.
 */
package melnorio.server.logics.form.struct;

import melnorio.server.logics.form.struct.order.OrderEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FormEntity$AjcClosure15 extends AroundClosure {
    public FormEntity$AjcClosure15(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Conversions.booleanValue turns the boxed flag in slot 2 back into the primitive boolean
        // that the body method takes.
        return FormEntity.findChangedProperties_aroundBody14((FormEntity)state[0], (OrderEntity)state[1], Conversions.booleanValue(state[2]), (JoinPoint)state[3]);
    }
}
