/*
 * Around-advice closure that, when proceeded, calls getParseOldDepends_aroundBody0 with the
 * Property and JoinPoint it stored at construction.
 */
package melnorio.server.logics.property;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure1 extends AroundClosure {

	   public Property$AjcClosure1(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        // The run parameter is ignored; only the array captured by the constructor is read.
	        Object[] state0 = this.state;
	        return Property.getParseOldDepends_aroundBody0((Property) state0[0], (JoinPoint) state0[1]);
	    }

}
