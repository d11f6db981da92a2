/*
 * Defers addGroupObjectProp_aroundBody78 behind an AspectJ around closure, so the advice decides
 * whether and when the body runs.
 */
package melnorio.server.logics;

import melnorio.server.logics.form.interactive.property.GroupObjectProp;
import melnorio.server.logics.form.struct.object.GroupObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure79 extends AroundClosure {
    public BaseLogicsModule$AjcClosure79(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The body's result is returned unchanged as an Object for the advice to pass back.
        return BaseLogicsModule.addGroupObjectProp_aroundBody78((BaseLogicsModule) state[0], (GroupObjectEntity) state[1], (GroupObjectProp) state[2], (JoinPoint) state[3]);
    }
}
