/*
 * Replays one intercepted setViewFilters call on RemoteForm from the argument array captured as
 * state.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure185 extends AroundClosure {

    public RemoteForm$AjcClosure185(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The filters travel as an array of byte arrays in slot 3, followed by an int that
        // Conversions unboxes.
        return RemoteForm.setViewFilters_aroundBody184((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (byte[][]) state[3], Conversions.intValue(state[4]), (JoinPoint) state[5]);
    }
}
