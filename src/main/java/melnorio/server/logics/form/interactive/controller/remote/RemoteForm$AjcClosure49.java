/*
 * Replays one intercepted expandGroupObjectRecursive call on RemoteForm from the captured argument
 * array.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure49 extends AroundClosure {

    public RemoteForm$AjcClosure49(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slot 3 becomes an int and slot 4 a boolean through Conversions, so the stored array must
        // hold them boxed in that order.
        return RemoteForm.expandGroupObjectRecursive_aroundBody48((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), Conversions.intValue(state[3]), Conversions.booleanValue(state[4]), (JoinPoint) state[5]);
    }
}
