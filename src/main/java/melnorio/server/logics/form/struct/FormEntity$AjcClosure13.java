/*
 * Lets around advice proceed into FormEntity's getAllGroupColumns body, using the instance and
 * JoinPoint captured at construction.
 */
package melnorio.server.logics.form.struct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure13 extends AroundClosure {
    public FormEntity$AjcClosure13(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // A ClassCastException is thrown here if the slots were filled in any other order.
        return FormEntity.getAllGroupColumns_aroundBody12((FormEntity)state[0], (JoinPoint)state[1]);
    }
}
