/*
 * Replays one intercepted executeEventAction call keyed by a FormEvent on RemoteForm when around
 * advice proceeds.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import melnorio.interop.form.event.FormEvent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure193 extends AroundClosure {

    public RemoteForm$AjcClosure193(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // This is a different body from the String-keyed executeEventAction reached through
        // AjcClosure233; this one takes a FormEvent and a single byte array.
        return RemoteForm.executeEventAction_aroundBody192((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (FormEvent) state[3], (byte[]) state[4], (JoinPoint) state[5]);
    }
}
