/*
 * Replays one intercepted getAsyncValues call on RemoteForm from ten state slots.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure241 extends AroundClosure {

    public RemoteForm$AjcClosure241(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Ints are unboxed from slots 3, 7 and 8, with a byte array and two Strings between them,
        // and the join point sits in slot 9.
        return RemoteForm.getAsyncValues_aroundBody240((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), Conversions.intValue(state[3]), (byte[]) state[4], (String) state[5], (String) state[6], Conversions.intValue(state[7]), Conversions.intValue(state[8]), (JoinPoint) state[9]);
    }
}
