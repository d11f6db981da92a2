/*
 * Defers addFilterGroupAProp_aroundBody98 behind an AspectJ around closure holding the module, an
 * Integer, an LP value and the join point.
 */
package melnorio.server.logics;

import melnorio.server.language.property.LP;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure99 extends AroundClosure {
    public BaseLogicsModule$AjcClosure99(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slot 1 must hold an Integer object, not another numeric type, or the cast fails.
        return BaseLogicsModule.addFilterGroupAProp_aroundBody98((BaseLogicsModule) state[0], (Integer) state[1], (LP) state[2], (JoinPoint) state[3]);
    }
}
