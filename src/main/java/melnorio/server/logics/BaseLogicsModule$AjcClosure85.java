/*
 * Defers getAddFormAction_aroundBody84 inside an AspectJ around closure whose state array holds
 * the module, class, form, object and join point.
 */
package melnorio.server.logics;

import melnorio.server.logics.classes.user.CustomClass;
import melnorio.server.logics.form.struct.FormEntity;
import melnorio.server.logics.form.struct.object.ObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure85 extends AroundClosure {
    public BaseLogicsModule$AjcClosure85(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Here the class precedes the form in slot 1, so the slot order follows this body's own
        // parameters.
        return BaseLogicsModule.getAddFormAction_aroundBody84((BaseLogicsModule) state[0], (CustomClass) state[1], (FormEntity) state[2], (ObjectEntity) state[3], (JoinPoint) state[4]);
    }
}
