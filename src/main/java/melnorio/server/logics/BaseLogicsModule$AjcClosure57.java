/*
 * An around closure for addRoundProp_aroundBody56. run takes the module, the forceDialog flag and
 * the join point from the state array and calls that body with them.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class BaseLogicsModule$AjcClosure57 extends AroundClosure {

    public BaseLogicsModule$AjcClosure57(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        // Slot 1 holds the flag boxed, because state is an Object array. Conversions unboxes it to
        // the primitive boolean that the body method expects.
        boolean forceDialog = Conversions.booleanValue(state[1]);
        JoinPoint thisJoinPoint = (JoinPoint)state[2];
        return BaseLogicsModule.addRoundProp_aroundBody56(ajc$this, forceDialog, thisJoinPoint);
    }
}
