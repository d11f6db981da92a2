/*
 * Lets around advice proceed into FormEntity's hasNoChange body for a captured FormChangeFlowType
 * and hands back its yes-or-no answer as an object.
 */
package melnorio.server.logics.form.struct;

import melnorio.server.logics.action.flow.FormChangeFlowType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FormEntity$AjcClosure19 extends AroundClosure {
    public FormEntity$AjcClosure19(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // run must return Object, so Conversions.booleanObject boxes the primitive boolean that
        // the body method returns.
        return Conversions.booleanObject(FormEntity.hasNoChange_aroundBody18((FormEntity)state[0], (FormChangeFlowType)state[1], (JoinPoint)state[2]));
    }
}
