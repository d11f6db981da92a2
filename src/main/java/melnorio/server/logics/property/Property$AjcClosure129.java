/*
 * Around-advice closure that resumes isAggr_aroundBody128 for the captured Property and JoinPoint.
 */
package melnorio.server.logics.property;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure129 extends AroundClosure {

	public Property$AjcClosure129(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] state) {
        Object[] state0 = this.state;
        // The primitive boolean result is boxed, because run returns Object.
        return org.aspectj.runtime.internal.Conversions.booleanObject(Property.isAggr_aroundBody128((Property) state0[0], (JoinPoint) state0[1]));
    }

}
