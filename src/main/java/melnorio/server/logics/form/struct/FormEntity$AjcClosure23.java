/*
 * Lets around advice proceed into FormEntity's usedAsGroupColumn body for the GroupObjectEntity
 * captured in slot 1 and returns the result boxed.
 */
package melnorio.server.logics.form.struct;

import melnorio.server.logics.form.struct.object.GroupObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FormEntity$AjcClosure23 extends AroundClosure {
    public FormEntity$AjcClosure23(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The boolean result is boxed through Conversions.booleanObject because the closure's run
        // method can only return Object.
        return Conversions.booleanObject(FormEntity.usedAsGroupColumn_aroundBody22((FormEntity)state[0], (GroupObjectEntity)state[1], (JoinPoint)state[2]));
    }
}
