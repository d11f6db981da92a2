/*
 * Lets around advice proceed into FormEntity's getShareAction body, using the instance and
 * JoinPoint captured at construction.
 */
package melnorio.server.logics.form.struct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure51 extends AroundClosure {
    public FormEntity$AjcClosure51(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The result of the body method is returned unchanged to the advice that called run.
        return FormEntity.getShareAction_aroundBody50((FormEntity)state[0], (JoinPoint)state[1]);
    }
}
