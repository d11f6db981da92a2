/*
 * Packages a pending getObjIntervalProp_aroundBody74 call as an AspectJ around closure, keeping
 * its eight values in the inherited state array.
 */
package melnorio.server.logics;

import melnorio.server.language.property.LP;
import melnorio.server.logics.form.struct.FormEntity;
import melnorio.server.logics.form.struct.object.ObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure75 extends AroundClosure {
    public BaseLogicsModule$AjcClosure75(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slots 1 and 2 share a type, as do slots 4 to 6, so only their position tells them apart.
        return BaseLogicsModule.getObjIntervalProp_aroundBody74((BaseLogicsModule) state[0], (FormEntity) state[1], (ObjectEntity) state[2], (ObjectEntity) state[3], (LP) state[4], (LP) state[5], (LP) state[6], (JoinPoint) state[7]);
    }
}
