/*
 * Replays one intercepted setPropertyOrders call on RemoteForm from the argument array captured at
 * construction.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure121 extends AroundClosure {

    public RemoteForm$AjcClosure121(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The three List slots are raw casts, so their element types are not checked here; a
        // mismatch would surface later, where elements are used.
        return RemoteForm.setPropertyOrders_aroundBody120((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), Conversions.intValue(state[3]), (List) state[4], (List) state[5], (List) state[6], (JoinPoint) state[7]);
    }
}
