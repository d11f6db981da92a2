/*
 * Lets around advice proceed into FormEntity's getDrawDynamicHideableContainers body for the
 * GroupObjectEntity captured in slot 1.
 */
package melnorio.server.logics.form.struct;

import melnorio.server.logics.form.struct.object.GroupObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure43 extends AroundClosure {
    public FormEntity$AjcClosure43(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The body's result is an object and is returned unchanged; the JoinPoint taken from slot
        // 2 is passed last.
        return FormEntity.getDrawDynamicHideableContainers_aroundBody42((FormEntity)state[0], (GroupObjectEntity)state[1], (JoinPoint)state[2]);
    }
}
