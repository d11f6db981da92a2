/*
 * Defers getFormCancel_aroundBody8, which takes only the module and join point, so AspectJ around
 * advice can run it through this closure.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure9 extends AroundClosure {
    public BaseLogicsModule$AjcClosure9(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        return BaseLogicsModule.getFormCancel_aroundBody8((BaseLogicsModule) state[0], (JoinPoint) state[1]);
    }
}
