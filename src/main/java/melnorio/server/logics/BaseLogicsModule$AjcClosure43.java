/*
 * An around closure for not_aroundBody42. run reads the module and the join point from the
 * captured state array and forwards them to that body, returning its result as is.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure43 extends AroundClosure {

    public BaseLogicsModule$AjcClosure43(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.not_aroundBody42(ajc$this, thisJoinPoint);
    }
}
