/*
 * Replays one intercepted setUserFilters call on RemoteForm from the arguments captured as state.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure169 extends AroundClosure {

    public RemoteForm$AjcClosure169(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // run ignores its own args parameter and reads this.state, so only the array given to the
        // constructor matters.
        return RemoteForm.setUserFilters_aroundBody168((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (Map) state[3], (JoinPoint) state[4]);
    }
}
