/*
 * An around closure for addCastProp_aroundBody46. run takes the module, the destination DataClass
 * and the join point from the captured state array and returns that body's result.
 */
package melnorio.server.logics;

import melnorio.server.logics.classes.data.DataClass;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure47 extends AroundClosure {

    public BaseLogicsModule$AjcClosure47(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        // Slot 1 must hold a DataClass, not just any value class. A wrong element type here ends
        // in a ClassCastException.
        DataClass destClass = (DataClass)state[1];
        JoinPoint thisJoinPoint = (JoinPoint)state[2];
        return BaseLogicsModule.addCastProp_aroundBody46(ajc$this, destClass, thisJoinPoint);
    }
}
