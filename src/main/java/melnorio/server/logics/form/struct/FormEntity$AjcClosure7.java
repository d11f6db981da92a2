/*
 * Lets around advice proceed into FormEntity's getGroupFixedFilters body, passing the captured
 * ImSet in slot 1 and the boolean flag in slot 2.
 */
package melnorio.server.logics.form.struct;

import melnorio.base.col.interfaces.immutable.ImSet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FormEntity$AjcClosure7 extends AroundClosure {
    public FormEntity$AjcClosure7(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slot 2 holds the flag boxed, so Conversions.booleanValue unboxes it before the call; the
        // JoinPoint is passed last.
        return FormEntity.getGroupFixedFilters_aroundBody6((FormEntity)state[0], (ImSet)state[1], Conversions.booleanValue(state[2]), (JoinPoint)state[3]);
    }
}
