/*
 * Lets around advice proceed into FormEntity's getSingleGroupObjectHierarchy body for the
 * GroupObjectEntity captured in slot 1.
 */
package melnorio.server.logics.form.struct;

import melnorio.server.logics.form.struct.object.GroupObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure31 extends AroundClosure {
    public FormEntity$AjcClosure31(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slot 0 is cast to FormEntity, slot 1 to GroupObjectEntity and slot 2 to JoinPoint, in
        // that fixed order.
        return FormEntity.getSingleGroupObjectHierarchy_aroundBody30((FormEntity)state[0], (GroupObjectEntity)state[1], (JoinPoint)state[2]);
    }
}
