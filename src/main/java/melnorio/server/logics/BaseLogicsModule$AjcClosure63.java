/*
 * An AspectJ around closure for getExportValueProperty_aroundBody62. run reads the module and the
 * join point from the captured state array and returns what that body method returns.
 */
package melnorio.server.logics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure63 extends AroundClosure {

    public BaseLogicsModule$AjcClosure63(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        JoinPoint thisJoinPoint = (JoinPoint)state[1];
        return BaseLogicsModule.getExportValueProperty_aroundBody62(ajc$this, thisJoinPoint);
    }
}
