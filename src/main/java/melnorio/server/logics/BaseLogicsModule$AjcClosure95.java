/*
 * Wraps addFilterAProp_aroundBody94 as an AspectJ around closure, keeping the module, group
 * object, LP value and join point in its state array.
 */
package melnorio.server.logics;

import melnorio.server.language.property.LP;
import melnorio.server.logics.form.struct.object.GroupObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure95 extends AroundClosure {
    public BaseLogicsModule$AjcClosure95(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Each slot is cast back to the body's parameter type by position.
        return BaseLogicsModule.addFilterAProp_aroundBody94((BaseLogicsModule) state[0], (GroupObjectEntity) state[1], (LP) state[2], (JoinPoint) state[3]);
    }
}
