/*
 * Replays one intercepted String-keyed executeEventAction call on RemoteForm from nine captured
 * state slots.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import melnorio.interop.form.property.EventSource;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure233 extends AroundClosure {

    public RemoteForm$AjcClosure233(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slots 4 to 7 are cast straight to their array types without unboxing: an int array, an
        // array of byte arrays, an EventSource array and another array of byte arrays.
        return RemoteForm.executeEventAction_aroundBody232((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (String) state[3], (int[]) state[4], (byte[][]) state[5], (EventSource[]) state[6], (byte[][]) state[7], (JoinPoint) state[8]);
    }
}
