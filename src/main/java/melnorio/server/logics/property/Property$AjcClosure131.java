/*
 * Around-advice closure that resumes getInterfaceCostStat_aroundBody130 with the captured
 * Property, ImMap, boolean flag and JoinPoint.
 */
package melnorio.server.logics.property;

import melnorio.base.col.interfaces.immutable.ImMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure131 extends AroundClosure {
	public Property$AjcClosure131(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] state) {
        Object[] state0 = this.state;
        // The flag in slot 2 is stored boxed and is unboxed with Conversions.booleanValue.
        return Property.getInterfaceCostStat_aroundBody130((Property) state0[0], (ImMap) state0[1], org.aspectj.runtime.internal.Conversions.booleanValue(state0[2]), (JoinPoint) state0[3]);
    }
	
}
