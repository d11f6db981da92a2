/*
 * Replays one intercepted saveUserPreferences call on RemoteForm, passing the stored preferences,
 * flags and names through when around advice proceeds.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import melnorio.interop.form.object.table.grid.user.design.GroupObjectUserPreferences;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure217 extends AroundClosure {

    public RemoteForm$AjcClosure217(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slots 4 and 5 are both unboxed booleans, so only their position in the stored array
        // tells the two flags apart.
        return RemoteForm.saveUserPreferences_aroundBody216((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (GroupObjectUserPreferences) state[3], Conversions.booleanValue(state[4]), Conversions.booleanValue(state[5]), (String[]) state[6], (JoinPoint) state[7]);
    }
}
