/*
 * Around-advice closure that resumes checkClasses_aroundBody124 with the six values captured in
 * its state array, and hands back whatever that method returns.
 */
package melnorio.server.logics.property;

import melnorio.server.data.QueryEnvironment;
import melnorio.server.data.sql.SQLSession;
import melnorio.server.logics.classes.user.BaseClass;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure125 extends AroundClosure {

	    public Property$AjcClosure125(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // Slot 2 is a boxed boolean that is unboxed here, and slots 3 and 4 carry the
	        // QueryEnvironment and BaseClass.
	        return Property.checkClasses_aroundBody124((Property) state0[0], (SQLSession) state0[1], org.aspectj.runtime.internal.Conversions.booleanValue(state0[2]), (QueryEnvironment) state0[3], (BaseClass) state0[4], (JoinPoint) state0[5]);
	    }
}
