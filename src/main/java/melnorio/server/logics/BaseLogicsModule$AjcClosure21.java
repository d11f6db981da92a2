/*
 * An around closure for getFormEdit_aroundBody20. Slot 0 of the state holds the module and slot 1
 * holds the join point, and run hands both of them to that static body method.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure21 extends AroundClosure {

    public BaseLogicsModule$AjcClosure21(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.getFormEdit_aroundBody20(ajc$this, thisJoinPoint);
    }
}
