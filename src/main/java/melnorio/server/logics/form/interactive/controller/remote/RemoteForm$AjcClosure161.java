/*
 * Replays one intercepted saveGrouping call on RemoteForm, passing the stored FormGrouping
 * through, when around advice proceeds.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import melnorio.interop.form.object.table.grid.user.toolbar.FormGrouping;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure161 extends AroundClosure {

    public RemoteForm$AjcClosure161(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        RemoteForm.saveGrouping_aroundBody160((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (FormGrouping) state[3], (JoinPoint) state[4]);
        // The body returns nothing, yet run must return an Object, so null stands for the missing
        // result.
        return null;
    }
}
