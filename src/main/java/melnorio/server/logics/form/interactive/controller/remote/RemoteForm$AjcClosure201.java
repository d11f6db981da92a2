/*
 * Replays one intercepted setTabActive call on RemoteForm from the captured argument array.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure201 extends AroundClosure {

    public RemoteForm$AjcClosure201(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Both trailing ints are unboxed with Conversions before the call, so a swapped pair in
        // the stored array would pass without any error.
        return RemoteForm.setTabActive_aroundBody200((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), Conversions.intValue(state[3]), Conversions.intValue(state[4]), (JoinPoint) state[5]);
    }
}
