/*
 * Carries the module, object entity and join point for a deferred addValueObjectProp_aroundBody80
 * call that AspectJ around advice resumes via proceed.
 */
package melnorio.server.logics;

import melnorio.server.logics.form.struct.object.ObjectEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure81 extends AroundClosure {
    public BaseLogicsModule$AjcClosure81(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // Uses the values fixed at construction, not the run argument.
        Object[] state = this.state;
        return BaseLogicsModule.addValueObjectProp_aroundBody80((BaseLogicsModule) state[0], (ObjectEntity) state[1], (JoinPoint) state[2]);
    }
}
