/*
 * Around-advice closure that replays getExpr_aroundBody104 with the six values held in its
 * captured state array, with each slot matching one parameter of that method in order.
 */
package melnorio.server.logics.property;

import melnorio.base.col.interfaces.immutable.ImMap;
import melnorio.server.data.where.WhereBuilder;
import melnorio.server.logics.action.session.change.modifier.Modifier;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure105 extends AroundClosure {

	   public Property$AjcClosure105(Object[] state) {
	        super(state);
	    }

	    @Override
	    public Object run(Object[] state) {
	        Object[] state0 = this.state;
	        // Slot 3 holds a boxed boolean, so Conversions.booleanValue unboxes it before the
	        // call; the other slots are plain casts.
	        return Property.getExpr_aroundBody104((Property) state0[0], (ImMap) state0[1], (Modifier) state0[2], org.aspectj.runtime.internal.Conversions.booleanValue(state0[3]), (WhereBuilder) state0[4], (JoinPoint) state0[5]);
	    }
}
