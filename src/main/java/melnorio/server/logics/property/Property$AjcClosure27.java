/*
 * Around-advice closure that resumes aspectHasPreread_aroundBody26 for the captured Property and
 * StructChanges.
 */
package melnorio.server.logics.property;

import melnorio.server.logics.action.session.change.StructChanges;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure27 extends AroundClosure {
	 public Property$AjcClosure27(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // The primitive boolean answer is boxed through Conversions.booleanObject, because run
	        // returns Object.
	        return org.aspectj.runtime.internal.Conversions.booleanObject(Property.aspectHasPreread_aroundBody26((Property) state0[0], (StructChanges) state0[1], (JoinPoint) state0[2]));
	    }

	
}
