/*
 * Replays one intercepted record count on RemoteForm from the captured argument array.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure129 extends AroundClosure {

    public RemoteForm$AjcClosure129(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The body yields a primitive int, so Conversions.intObject boxes it to fit run's Object
        // return type.
        return Conversions.intObject(RemoteForm.countRecords_aroundBody128((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), Conversions.intValue(state[3]), (JoinPoint) state[4]));
    }
}
