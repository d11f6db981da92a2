/*
 * Lets around advice proceed into FormEntity's getGroupOrdersList body, passing the captured ImSet
 * from slot 1 as its set argument.
 */
package melnorio.server.logics.form.struct;

import melnorio.base.col.interfaces.immutable.ImSet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure17 extends AroundClosure {
    public FormEntity$AjcClosure17(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The cast to the raw ImSet type does not check element types, so a wrongly typed set is
        // not caught here.
        return FormEntity.getGroupOrdersList_aroundBody16((FormEntity)state[0], (ImSet)state[1], (JoinPoint)state[2]);
    }
}
