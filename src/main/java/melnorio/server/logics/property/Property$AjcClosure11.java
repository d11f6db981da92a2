/*
 * Around-advice closure that resumes getIncrementChange_aroundBody10, reading the Property,
 * Modifier and JoinPoint from slots 0 to 2 of its captured state.
 */
package melnorio.server.logics.property;

import melnorio.server.logics.action.session.change.modifier.Modifier;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure11 extends AroundClosure {
	
	
	   public Property$AjcClosure11(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // If the slots were filled in another order, these casts would throw
	        // ClassCastException.
	        return Property.getIncrementChange_aroundBody10((Property) state0[0], (Modifier) state0[1], (JoinPoint) state0[2]);
	    }
}
