/*
 * Replays one intercepted getMetaExternal call on RemoteForm, and the state holds just the
 * instance and the join point, so no Conversions are needed.
 */
package melnorio.server.logics.form.interactive.controller.remote;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RemoteForm$AjcClosure257 extends AroundClosure {

    public RemoteForm$AjcClosure257(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        return RemoteForm.getMetaExternal_aroundBody256((RemoteForm) state[0], (JoinPoint) state[1]);
    }
}
