/*
 * Replays one intercepted groupData call on RemoteForm using the arguments stored as state when
 * the closure was built.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure145 extends AroundClosure {

    public RemoteForm$AjcClosure145(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Three raw Map slots come before a boolean that Conversions unboxes, and the join point
        // is last.
        return RemoteForm.groupData_aroundBody144((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (Map) state[3], (Map) state[4], (Map) state[5], Conversions.booleanValue(state[6]), (JoinPoint) state[7]);
    }
}
