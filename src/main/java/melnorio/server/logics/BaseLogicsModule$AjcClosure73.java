/*
 * Holds a BaseLogicsModule call's receiver and arguments so AspectJ around advice can later run
 * getObjValueProp_aroundBody72 through this closure.
 */
package melnorio.server.logics;

import melnorio.server.logics.form.struct.FormEntity;
import melnorio.server.logics.form.struct.object.ObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure73 extends AroundClosure {
    public BaseLogicsModule$AjcClosure73(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // State slots are cast by position: module, form, object, join point.
        return BaseLogicsModule.getObjValueProp_aroundBody72((BaseLogicsModule) state[0], (FormEntity) state[1], (ObjectEntity) state[2], (JoinPoint) state[3]);
    }
}
