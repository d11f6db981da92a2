/*
 * Connects AspectJ around advice to Property's getQuery_aroundBody88: the constructor keeps the
 * argument array as closure state, and run casts its six slots in order and returns that method's
 * result.
 */
package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure89 extends AroundClosure {

	public Property$AjcClosure89(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		// Slot 4 is cast to the raw ImMap type, so its key and value types are not checked at this
		// cast.
		return Property.getQuery_aroundBody88(
				(melnorio.server.logics.property.Property) state[0],
				(melnorio.server.logics.property.CalcType) state[1],
				(melnorio.server.logics.action.session.change.PropertyChanges) state[2],
				(melnorio.server.logics.property.PropertyQueryType) state[3],
				(melnorio.base.col.interfaces.immutable.ImMap) state[4],
				(org.aspectj.lang.JoinPoint) state[5]
		);
	}
}
