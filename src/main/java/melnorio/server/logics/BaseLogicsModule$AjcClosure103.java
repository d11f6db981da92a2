/*
 * An around closure for addFilterPropertyAProp_aroundBody102. run takes the module, drawProp,
 * fProp and the join point from the state array and returns whatever that static body returns.
 */
package melnorio.server.logics;

import melnorio.server.language.property.LP;
import melnorio.server.logics.form.struct.property.PropertyDrawEntity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BaseLogicsModule$AjcClosure103 extends AroundClosure {

    /**
     * The array given here becomes this.state. Its length and element types must match the four
     * casts in run, because run reads nothing else.
     */
    public BaseLogicsModule$AjcClosure103(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        PropertyDrawEntity drawProp = (PropertyDrawEntity)state[1];
        LP fProp = (LP)state[2];
        JoinPoint thisJoinPoint = (JoinPoint)state[3];
        return BaseLogicsModule.addFilterPropertyAProp_aroundBody102(ajc$this, drawProp, fProp, thisJoinPoint);
    }
}
