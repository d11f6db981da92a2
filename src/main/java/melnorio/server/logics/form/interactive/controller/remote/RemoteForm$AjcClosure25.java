/*
 * Replays one intercepted gainedFocus call on RemoteForm, which needs only the instance, two ids
 * and the join point.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure25 extends AroundClosure {

    public RemoteForm$AjcClosure25(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Both longs are unboxed through Conversions before the body is invoked.
        return RemoteForm.gainedFocus_aroundBody24((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (JoinPoint) state[3]);
    }
}
