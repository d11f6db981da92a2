/*
 * Around-advice closure that resumes getComplexity_aroundBody120 for the Property in slot 0 of its
 * captured state.
 */
package melnorio.server.logics.property;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure121 extends AroundClosure {

	   public Property$AjcClosure121(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // Slot 1 carries a boxed boolean flag, which is unboxed before the call.
	        return Property.getComplexity_aroundBody120((Property) state0[0], org.aspectj.runtime.internal.Conversions.booleanValue(state0[1]), (JoinPoint) state0[2]);
	    }

}
