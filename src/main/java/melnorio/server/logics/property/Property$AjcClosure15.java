/*
 * Around-advice closure that resumes getMapKeys_aroundBody14 for the Property stored in slot 0.
 */
package melnorio.server.logics.property;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure15 extends AroundClosure {

		   public Property$AjcClosure15(Object[] state) {
		        super(state);
		    }

		    @Override
		    public Object run(Object[] state) {
		        Object[] state0 = this.state;
		        // Slot 1 supplies the JoinPoint that the body receives as its last parameter.
		        return Property.getMapKeys_aroundBody14((Property) state0[0], (JoinPoint) state0[1]);
		    }

}
