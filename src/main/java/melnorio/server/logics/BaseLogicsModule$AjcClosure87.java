/*
 * Lets AspectJ around advice invoke getEditFormAction_aroundBody86 for one class by replaying the
 * module, class and join point stored in the closure.
 */
package melnorio.server.logics;

import melnorio.server.logics.classes.user.CustomClass;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure87 extends AroundClosure {
    public BaseLogicsModule$AjcClosure87(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // A wrong slot type fails here with ClassCastException.
        return BaseLogicsModule.getEditFormAction_aroundBody86((BaseLogicsModule) state[0], (CustomClass) state[1], (JoinPoint) state[2]);
    }
}
