/*
 * Around-advice closure that resumes getConstraintCheckChangeProperty_aroundBody22, which takes
 * two Property values.
 */
package melnorio.server.logics.property;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure23 extends AroundClosure {
	
	 public Property$AjcClosure23(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // Slot 0 is the receiving Property and slot 1 is the Property argument.
	        return Property.getConstraintCheckChangeProperty_aroundBody22((Property) state0[0], (Property) state0[1], (JoinPoint) state0[2]);
	    }
	
}
