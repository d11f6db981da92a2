/*
 * An around closure for addCProp_aroundBody44. run passes the module, a StaticClass, an untyped
 * value and the join point, all taken from the state array, to that body.
 */
package melnorio.server.logics;

import melnorio.server.logics.classes.StaticClass;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure45 extends AroundClosure {

    public BaseLogicsModule$AjcClosure45(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        StaticClass cls = (StaticClass)state[1];
        // The value is not cast here. The body gets whatever object was stored in slot 2, and any
        // type check on it happens inside that method.
        Object value = state[2];
        JoinPoint thisJoinPoint = (JoinPoint)state[3];
        return BaseLogicsModule.addCProp_aroundBody44(ajc$this, cls, value, thisJoinPoint);
    }
}
