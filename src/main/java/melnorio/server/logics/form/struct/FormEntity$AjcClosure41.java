/*
 * Lets around advice proceed into FormEntity's hasFooters body for the GroupObjectEntity in slot 1
 * and returns the boolean answer boxed.
 */
package melnorio.server.logics.form.struct;

import melnorio.server.logics.form.struct.object.GroupObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FormEntity$AjcClosure41 extends AroundClosure {
    public FormEntity$AjcClosure41(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // run returns Object, so the boolean from the body method is boxed with
        // Conversions.booleanObject.
        return Conversions.booleanObject(FormEntity.hasFooters_aroundBody40((FormEntity)state[0], (GroupObjectEntity)state[1], (JoinPoint)state[2]));
    }
}
