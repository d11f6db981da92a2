/*
 * Lets AspectJ around advice resume a captured RemoteForm call: run unpacks the state array,
 * filled at construction, and calls the group-report body.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import melnorio.interop.form.object.table.grid.user.design.FormUserPreferences;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RemoteForm$AjcClosure1 extends AroundClosure {

    public RemoteForm$AjcClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The Integer slot is cast, not unboxed, so a null can pass through.
        return RemoteForm.getGroupReportData_aroundBody0((RemoteForm) state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (Integer) state[3], (FormUserPreferences) state[4], (JoinPoint) state[5]);
    }
}
