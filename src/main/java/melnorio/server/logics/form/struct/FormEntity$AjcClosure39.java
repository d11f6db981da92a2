/*
 * Lets around advice proceed into FormEntity's isCalendarPeriod body for a captured
 * GroupObjectEntity and returns the boolean answer as an object.
 */
package melnorio.server.logics.form.struct;

import melnorio.server.logics.form.struct.object.GroupObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FormEntity$AjcClosure39 extends AroundClosure {
    public FormEntity$AjcClosure39(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The primitive result is boxed through Conversions.booleanObject so that it fits run's
        // Object return type.
        return Conversions.booleanObject(FormEntity.isCalendarPeriod_aroundBody38((FormEntity)state[0], (GroupObjectEntity)state[1], (JoinPoint)state[2]));
    }
}
