/*
 * An around closure for is_aroundBody38. run takes the module, the ValueClass argument and the
 * join point from the state array and passes them on to that body.
 */
package melnorio.server.logics;

import melnorio.server.logics.classes.ValueClass;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure39 extends AroundClosure {

    public BaseLogicsModule$AjcClosure39(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        // Slot 1 must hold a ValueClass. The join point sits after it at index 2, so the
        // constructor's array needs exactly this order.
        ValueClass cls = (ValueClass)state[1];
        JoinPoint thisJoinPoint = (JoinPoint)state[2];
        return BaseLogicsModule.is_aroundBody38(ajc$this, cls, thisJoinPoint);
    }
}
