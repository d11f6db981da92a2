/*
 * Replays one intercepted setRegularFilter call on RemoteForm from the captured argument array.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure177 extends AroundClosure {

    public RemoteForm$AjcClosure177(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slots 3 and 4 are both unboxed ints, so their order in the constructor array must match
        // the body's parameter order exactly.
        return RemoteForm.setRegularFilter_aroundBody176((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), Conversions.intValue(state[3]), Conversions.intValue(state[4]), (JoinPoint) state[5]);
    }
}
