/*
 * An around closure for getFormShare_aroundBody16. run reads the module and the join point from
 * the state array set at construction and returns the body's result unchanged.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure17 extends AroundClosure {

    public BaseLogicsModule$AjcClosure17(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.getFormShare_aroundBody16(ajc$this, thisJoinPoint);
    }
}
