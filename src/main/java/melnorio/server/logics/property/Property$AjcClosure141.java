/*
 * Around-advice closure that resumes getValueParamExpr_aroundBody140 for the captured Property.
 */
package melnorio.server.logics.property;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure141 extends AroundClosure {
	 public Property$AjcClosure141(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // Only slots 0 and 1 are read, so the state array needs at least two entries.
	        return Property.getValueParamExpr_aroundBody140((Property) state0[0], (JoinPoint) state0[1]);
	    }

}
