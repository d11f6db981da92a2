/*
 * Replays one intercepted property-order change on RemoteForm when around advice proceeds, using
 * the arguments stored as state.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure113 extends AroundClosure {

    public RemoteForm$AjcClosure113(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slot 4 is unboxed to a primitive byte while slot 5 stays a byte array, so swapping them
        // would fail the cast.
        return RemoteForm.changePropertyOrder_aroundBody112((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), Conversions.intValue(state[3]), Conversions.byteValue(state[4]), (byte[]) state[5], (JoinPoint) state[6]);
    }
}
