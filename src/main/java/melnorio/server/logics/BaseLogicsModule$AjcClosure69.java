/*
 * An around closure for addCHProp_aroundBody68. run unpacks five state slots, namely the module,
 * the LP property, the IncrementType, the PrevScope and the join point, and passes them to that
 * body in the same order.
 */
package melnorio.server.logics;

import melnorio.server.language.property.LP;
import melnorio.server.logics.action.session.changed.IncrementType;
import melnorio.server.logics.event.PrevScope;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure69 extends AroundClosure {

    public BaseLogicsModule$AjcClosure69(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        LP property = (LP)state[1];
        // Slots 2 and 3 have different types, IncrementType and then PrevScope. If they are
        // swapped when the state array is built, the cast on slot 2 fails.
        IncrementType type = (IncrementType)state[2];
        PrevScope prevScope = (PrevScope)state[3];
        JoinPoint thisJoinPoint = (JoinPoint)state[4];
        return BaseLogicsModule.addCHProp_aroundBody68(ajc$this, property, type, prevScope, thisJoinPoint);
    }
}
