/*
 * An around closure for object_aroundBody40. run unpacks the module, the cls argument and the join
 * point from the state array and calls that static body method with them.
 */
package melnorio.server.logics;

import melnorio.server.logics.classes.ValueClass;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure41 extends AroundClosure {

    public BaseLogicsModule$AjcClosure41(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        // The state order is module, cls, join point. Any other order or element type makes these
        // casts throw before the body runs.
        ValueClass cls = (ValueClass)state[1];
        JoinPoint thisJoinPoint = (JoinPoint)state[2];
        return BaseLogicsModule.object_aroundBody40(ajc$this, cls, thisJoinPoint);
    }
}
