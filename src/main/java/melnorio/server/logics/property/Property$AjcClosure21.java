/*
 * Around-advice closure that resumes readChangeTable_aroundBody20 with seven captured values:
 * Property, String, SQLSession, Modifier, BaseClass, QueryEnvironment and JoinPoint.
 */
package melnorio.server.logics.property;

import melnorio.server.data.QueryEnvironment;
import melnorio.server.data.sql.SQLSession;
import melnorio.server.logics.action.session.change.modifier.Modifier;
import melnorio.server.logics.classes.user.BaseClass;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure21 extends AroundClosure {

	    public Property$AjcClosure21(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // No slot needs unboxing, since none of these parameters is primitive; the String in
	        // slot 1 is passed through by cast alone.
	        return Property.readChangeTable_aroundBody20((Property) state0[0], (String) state0[1], (SQLSession) state0[2], (Modifier) state0[3], (BaseClass) state0[4], (QueryEnvironment) state0[5], (JoinPoint) state0[6]);
	    }

}
