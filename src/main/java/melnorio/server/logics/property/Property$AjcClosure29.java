/*
 * Around-advice closure that resumes hasGlobalPreread_aroundBody28 for the captured Property.
 */
package melnorio.server.logics.property;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure29 extends AroundClosure {
	public Property$AjcClosure29(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] state) {
        Object[] state0 = this.state;
        // The flag in slot 1 is unboxed on the way in, and the boolean result is boxed on the way
        // out.
        return org.aspectj.runtime.internal.Conversions.booleanObject(Property.hasGlobalPreread_aroundBody28((Property) state0[0], org.aspectj.runtime.internal.Conversions.booleanValue(state0[1]), (JoinPoint) state0[2]));
    }
}
