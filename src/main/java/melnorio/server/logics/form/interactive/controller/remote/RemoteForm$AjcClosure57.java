/*
 * Replays one intercepted expandGroupObject call on RemoteForm from the argument array captured as
 * state.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure57 extends AroundClosure {

    public RemoteForm$AjcClosure57(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Unlike the recursive variant in AjcClosure49, slot 4 here is a byte array passed through
        // by a plain cast.
        return RemoteForm.expandGroupObject_aroundBody56((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), Conversions.intValue(state[3]), (byte[]) state[4], (JoinPoint) state[5]);
    }
}
