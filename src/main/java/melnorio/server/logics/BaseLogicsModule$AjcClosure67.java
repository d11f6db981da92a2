/*
 * An around closure for addOldProp_aroundBody66. run takes the module, an LP property, a PrevScope
 * and the join point from the state array, casts each one, and calls that body.
 */
package melnorio.server.logics;

import melnorio.server.language.property.LP;
import melnorio.server.logics.event.PrevScope;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure67 extends AroundClosure {

    public BaseLogicsModule$AjcClosure67(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        LP property = (LP)state[1];
        // The PrevScope sits between the property and the join point. A constructor array that
        // leaves it out shifts the join point to index 2 and breaks these casts.
        PrevScope prevScope = (PrevScope)state[2];
        JoinPoint thisJoinPoint = (JoinPoint)state[3];
        return BaseLogicsModule.addOldProp_aroundBody66(ajc$this, property, prevScope, thisJoinPoint);
    }
}
