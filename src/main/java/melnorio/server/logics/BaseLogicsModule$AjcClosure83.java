/*
 * Wraps getFormNavigatorAction_aroundBody82 for a single form as an AspectJ around closure, so
 * advice can run the body with the captured module, form and join point.
 */
package melnorio.server.logics;

import melnorio.server.logics.form.struct.FormEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure83 extends AroundClosure {
    public BaseLogicsModule$AjcClosure83(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        return BaseLogicsModule.getFormNavigatorAction_aroundBody82((BaseLogicsModule) state[0], (FormEntity) state[1], (JoinPoint) state[2]);
    }
}
