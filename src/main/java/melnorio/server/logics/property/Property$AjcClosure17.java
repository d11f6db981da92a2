/*
 * Around-advice closure that resumes getNoChange_aroundBody16 for the captured Property.
 */
package melnorio.server.logics.property;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure17 extends AroundClosure {
	public Property$AjcClosure17(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] state) {
        Object[] state0 = this.state;
        // The result is returned as is, without any boxing.
        return Property.getNoChange_aroundBody16((Property) state0[0], (JoinPoint) state0[1]);
    }

}
