/*
 * Lets AspectJ around advice proceed into getAddObjectAction_aroundBody76 by replaying the module,
 * form, object, class and join point captured when the closure was built.
 */
package melnorio.server.logics;

import melnorio.server.logics.classes.user.CustomClass;
import melnorio.server.logics.form.struct.FormEntity;
import melnorio.server.logics.form.struct.object.ObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure77 extends AroundClosure {
    public BaseLogicsModule$AjcClosure77(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The join point sits last, in slot 4, after the four call values.
        return BaseLogicsModule.getAddObjectAction_aroundBody76((BaseLogicsModule) state[0], (FormEntity) state[1], (ObjectEntity) state[2], (CustomClass) state[3], (JoinPoint) state[4]);
    }
}
