/*
 * Lets around advice proceed into FormEntity's getGroupHierarchy body with the same slot layout:
 * instance, boxed boolean, ImSet, JoinPoint.
 */
package melnorio.server.logics.form.struct;

import melnorio.base.col.interfaces.immutable.ImSet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FormEntity$AjcClosure29 extends AroundClosure {
    public FormEntity$AjcClosure29(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The argument order must match the body method's signature: the flag first, then the set,
        // then the JoinPoint.
        return FormEntity.getGroupHierarchy_aroundBody28((FormEntity)state[0], Conversions.booleanValue(state[1]), (ImSet)state[2], (JoinPoint)state[3]);
    }
}
