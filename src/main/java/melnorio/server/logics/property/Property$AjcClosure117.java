/*
 * Around-advice closure that resumes inferEmpty_aroundBody116 with the captured Property,
 * InferInfoType and JoinPoint.
 */
package melnorio.server.logics.property;

import melnorio.server.logics.property.classes.infer.InferInfoType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure117 extends AroundClosure {

	   public Property$AjcClosure117(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // The primitive boolean result is boxed, because run can only return an Object.
	        return org.aspectj.runtime.internal.Conversions.booleanObject(Property.inferEmpty_aroundBody116((Property) state0[0], (InferInfoType) state0[1], (JoinPoint) state0[2]));
	    }

}
