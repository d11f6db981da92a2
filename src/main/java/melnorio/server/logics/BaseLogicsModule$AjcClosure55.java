/*
 * An around closure for addDivideProp_aroundBody54. run casts the module and the join point held
 * in the state array and calls that static body method with them.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure55 extends AroundClosure {

    public BaseLogicsModule$AjcClosure55(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.addDivideProp_aroundBody54(ajc$this, thisJoinPoint);
    }
}
