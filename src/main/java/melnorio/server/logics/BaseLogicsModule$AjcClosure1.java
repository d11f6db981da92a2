/*
 * An AspectJ around closure that holds a pending call to
 * BaseLogicsModule.getFormEditReport_aroundBody0. Its run method reads the module and the join
 * point from the state array and passes them to that method.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure1 extends AroundClosure {

    public BaseLogicsModule$AjcClosure1(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.getFormEditReport_aroundBody0(ajc$this, thisJoinPoint);
    }
}
