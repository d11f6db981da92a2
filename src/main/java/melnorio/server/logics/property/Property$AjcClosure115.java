/*
 * Around-advice closure that resumes inferNotNull_aroundBody114 with the Property, ImSet,
 * InferInfoType and JoinPoint taken from slots 0 to 3 of its captured state.
 */
package melnorio.server.logics.property;

import melnorio.base.col.interfaces.immutable.ImSet;
import melnorio.server.logics.property.classes.infer.InferInfoType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure115 extends AroundClosure {
	
	   public Property$AjcClosure115(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // Conversions.booleanObject boxes the primitive boolean result so that callers of run
	        // receive a Boolean.
	        return org.aspectj.runtime.internal.Conversions.booleanObject(Property.inferNotNull_aroundBody114((Property) state0[0], (ImSet) state0[1], (InferInfoType) state0[2], (JoinPoint) state0[3]));
	    }
}
