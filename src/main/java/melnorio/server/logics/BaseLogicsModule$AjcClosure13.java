/*
 * An around closure for getFormClose_aroundBody12. It keeps the module in slot 0 and the join
 * point in slot 1 of its state, and run calls the body with those two.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure13 extends AroundClosure {

    public BaseLogicsModule$AjcClosure13(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.getFormClose_aroundBody12(ajc$this, thisJoinPoint);
    }
}
