/*
 * Around-advice closure that resumes getSelectCostStat_aroundBody136 with the captured Property,
 * ImMap, Compare and JoinPoint, and returns its result.
 */
package melnorio.server.logics.property;

import melnorio.base.col.interfaces.immutable.ImMap;
import melnorio.interop.form.property.Compare;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure137 extends AroundClosure {

	public Property$AjcClosure137(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] state) {
        Object[] state0 = this.state;
        // Each slot is cast in parameter order: receiver, map, comparison, join point.
        return Property.getSelectCostStat_aroundBody136((Property) state0[0], (ImMap) state0[1], (Compare) state0[2], (JoinPoint) state0[3]);
    }

}
