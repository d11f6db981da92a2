/*
 * Around-advice closure that resumes getCorrelations_aroundBody18 with the Property, ImSet,
 * ClassType and JoinPoint held in its captured state.
 */
package melnorio.server.logics.property;

import melnorio.base.col.interfaces.immutable.ImSet;
import melnorio.server.logics.property.classes.infer.ClassType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure19 extends AroundClosure {
	 public Property$AjcClosure19(Object[] state) {
	        super(state);
	    }
	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // The values are cast in slot order 0 to 3, matching the body's parameter list.
	        return Property.getCorrelations_aroundBody18((Property) state0[0], (ImSet) state0[1], (ClassType) state0[2], (JoinPoint) state0[3]);
	    }

}
