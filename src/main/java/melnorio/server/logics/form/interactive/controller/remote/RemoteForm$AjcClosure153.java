/*
 * Replays one intercepted readGroupings call on RemoteForm from the captured argument array.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure153 extends AroundClosure {

    public RemoteForm$AjcClosure153(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slot 3 is a String cast, so a null passes through unchanged, while the two ids are
        // unboxed longs.
        return RemoteForm.readGroupings_aroundBody152((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (String) state[3], (JoinPoint) state[4]);
    }
}
