/*
 * Lets around advice proceed into FormEntity's isCalendarDateTime body for a captured
 * GroupObjectEntity and hands back its boolean answer boxed.
 */
package melnorio.server.logics.form.struct;

import melnorio.server.logics.form.struct.object.GroupObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FormEntity$AjcClosure37 extends AroundClosure {
    public FormEntity$AjcClosure37(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Conversions.booleanObject wraps the primitive result, because run's return type is
        // Object.
        return Conversions.booleanObject(FormEntity.isCalendarDateTime_aroundBody36((FormEntity)state[0], (GroupObjectEntity)state[1], (JoinPoint)state[2]));
    }
}
