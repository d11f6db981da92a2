/*
 * Around-advice closure whose run passes the captured Property, ImSet and JoinPoint to
 * getClassProperty_aroundBody106 and returns that result unchanged.
 */
package melnorio.server.logics.property;

import melnorio.base.col.interfaces.immutable.ImSet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure107 extends AroundClosure {

	 public Property$AjcClosure107(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        // Reads the field, not the parameter, so the slots set in the constructor are the ones
	        // used.
	        Object[] state0 = this.state;
	        return Property.getClassProperty_aroundBody106((Property) state0[0], (ImSet) state0[1], (JoinPoint) state0[2]);
	    }

}
