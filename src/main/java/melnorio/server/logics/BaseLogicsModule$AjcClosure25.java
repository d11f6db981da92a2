/*
 * An AspectJ around closure for getPolyDelete_aroundBody24. When advice proceeds, run casts the
 * two captured state entries, the module and the join point, and calls that body with them.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure25 extends AroundClosure {

    public BaseLogicsModule$AjcClosure25(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.getPolyDelete_aroundBody24(ajc$this, thisJoinPoint);
    }
}
