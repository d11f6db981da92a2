/*
 * Around-advice closure that resumes getIncrementChange_aroundBody12, the PropertyChanges form,
 * unlike the Modifier form that Property$AjcClosure11 resumes.
 */
package melnorio.server.logics.property;

import melnorio.server.logics.action.session.change.PropertyChanges;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure13 extends AroundClosure {
	  public Property$AjcClosure13(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // Slot 1 must hold a PropertyChanges, or this cast throws ClassCastException.
	        return Property.getIncrementChange_aroundBody12((Property) state0[0], (PropertyChanges) state0[1], (JoinPoint) state0[2]);
	    }

}
