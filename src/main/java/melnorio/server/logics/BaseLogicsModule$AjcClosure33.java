/*
 * An around closure for getLogMessage_aroundBody32. run takes the module and the join point from
 * the captured state array and returns whatever that static body method produces.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure33 extends AroundClosure {

    public BaseLogicsModule$AjcClosure33(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.getLogMessage_aroundBody32(ajc$this, thisJoinPoint);
    }
}
