/*
 * An around closure for addClassProp_aroundBody70. run takes the module, an LP property and the
 * join point from the captured state array and forwards them to that static body.
 */
package melnorio.server.logics;

import melnorio.server.language.property.LP;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure71 extends AroundClosure {

    public BaseLogicsModule$AjcClosure71(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        // Slot 1 must be an LP. The join point follows it at index 2, matching the order in which
        // the body method declares its parameters.
        LP property = (LP)state[1];
        JoinPoint thisJoinPoint = (JoinPoint)state[2];
        return BaseLogicsModule.addClassProp_aroundBody70(ajc$this, property, thisJoinPoint);
    }
}
