/*
 * Around-advice closure that resumes getOld_aroundBody2 with the Property, PrevScope and JoinPoint
 * it captured.
 */
package melnorio.server.logics.property;

import melnorio.server.logics.event.PrevScope;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure3 extends AroundClosure {
	 public Property$AjcClosure3(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // Slot 1 must hold a PrevScope, and its result is returned unchanged.
	        return Property.getOld_aroundBody2((Property) state0[0], (PrevScope) state0[1], (JoinPoint) state0[2]);
	    }


}
