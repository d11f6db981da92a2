/*
 * Lets around advice proceed into FormEntity's getPropertyComponents body, using the instance and
 * JoinPoint captured at construction.
 */
package melnorio.server.logics.form.struct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FormEntity$AjcClosure45 extends AroundClosure {
    public FormEntity$AjcClosure45(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The arguments come from the stored state array; the args parameter of run is not read.
        return FormEntity.getPropertyComponents_aroundBody44((FormEntity)state[0], (JoinPoint)state[1]);
    }
}
