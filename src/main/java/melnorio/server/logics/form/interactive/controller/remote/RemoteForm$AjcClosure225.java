/*
 * Replays one intercepted refreshUPHiddenProperties call on RemoteForm from the argument array
 * captured as state.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure225 extends AroundClosure {

    public RemoteForm$AjcClosure225(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // A single String and a String array follow the two unboxed ids, and the join point sits
        // in slot 5.
        return RemoteForm.refreshUPHiddenProperties_aroundBody224((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (String) state[3], (String[]) state[4], (JoinPoint) state[5]);
    }
}
