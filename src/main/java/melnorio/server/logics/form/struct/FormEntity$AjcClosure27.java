/*
 * Lets around advice proceed into FormEntity's getCachedStaticHierarchy body, passing a captured
 * boolean flag (slot 1) and an ImSet (slot 2).
 */
package melnorio.server.logics.form.struct;

import melnorio.base.col.interfaces.immutable.ImSet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FormEntity$AjcClosure27 extends AroundClosure {
    public FormEntity$AjcClosure27(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slot 1 holds the flag boxed, so Conversions.booleanValue unboxes it; the JoinPoint
        // always sits last, in slot 3.
        return FormEntity.getCachedStaticHierarchy_aroundBody26((FormEntity)state[0], Conversions.booleanValue(state[1]), (ImSet)state[2], (JoinPoint)state[3]);
    }
}
