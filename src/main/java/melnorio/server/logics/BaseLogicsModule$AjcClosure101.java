/*
 * An around closure that lets advice go ahead with addReadFilterGroupsAProp_aroundBody100. It
 * carries the module, the showIf and fProp arguments, and the join point in its state array.
 */
package melnorio.server.logics;

import melnorio.server.language.property.LP;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure101 extends AroundClosure {

    public BaseLogicsModule$AjcClosure101(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        // The slots have a fixed order: 0 is the module, 1 is showIf, 2 is fProp and 3 is the join
        // point. An array built in any other order fails at these casts with a ClassCastException.
        Integer showIf = (Integer)state[1];
        LP fProp = (LP)state[2];
        JoinPoint thisJoinPoint = (JoinPoint)state[3];
        return BaseLogicsModule.addReadFilterGroupsAProp_aroundBody100(ajc$this, showIf, fProp, thisJoinPoint);
    }
}
