/*
 * Around-advice closure that resumes calcFull_aroundBody112 with the Property, ImCol, CalcInfoType
 * and JoinPoint captured in its state array.
 */
package melnorio.server.logics.property;

import melnorio.base.col.interfaces.immutable.ImCol;
import melnorio.server.logics.property.classes.infer.CalcInfoType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure113 extends AroundClosure {

	   public Property$AjcClosure113(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // The body returns a primitive boolean, which booleanObject boxes because run must
	        // return Object.
	        return org.aspectj.runtime.internal.Conversions.booleanObject(Property.calcFull_aroundBody112((Property) state0[0], (ImCol) state0[1], (CalcInfoType) state0[2], (JoinPoint) state0[3]));
	    }

}
