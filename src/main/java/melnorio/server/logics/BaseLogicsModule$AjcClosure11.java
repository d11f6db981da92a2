/*
 * An AspectJ around closure for getFormOk_aroundBody10. When advice proceeds, run pulls the module
 * instance and the join point out of the captured state array and calls that body.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure11 extends AroundClosure {

    public BaseLogicsModule$AjcClosure11(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.getFormOk_aroundBody10(ajc$this, thisJoinPoint);
    }
}
