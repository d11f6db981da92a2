/*
 * Holds a pending getDeleteAction_aroundBody88 call, with its module, class and join point, so
 * AspectJ around advice can proceed into it.
 */
package melnorio.server.logics;

import melnorio.server.logics.classes.user.CustomClass;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure89 extends AroundClosure {
    public BaseLogicsModule$AjcClosure89(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The body's result passes straight back to the advice.
        return BaseLogicsModule.getDeleteAction_aroundBody88((BaseLogicsModule) state[0], (CustomClass) state[1], (JoinPoint) state[2]);
    }
}
