/*
 * Connects AspectJ around advice to Property's getDataChanges_aroundBody62: the constructor keeps
 * the argument array as closure state, and run unpacks its six slots in a fixed order and returns
 * that method's result.
 */
package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure63 extends AroundClosure {

	public Property$AjcClosure63(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		// The casts throw ClassCastException if the state array holds its values in a different
		// order.
		return Property.getDataChanges_aroundBody62(
				(melnorio.server.logics.property.Property) state[0],
				(melnorio.server.logics.action.session.change.PropertyChange) state[1],
				(melnorio.server.logics.action.session.change.CalcDataType) state[2],
				(melnorio.server.logics.action.session.change.PropertyChanges) state[3],
				(melnorio.server.data.where.WhereBuilder) state[4],
				(org.aspectj.lang.JoinPoint) state[5]
		);
	}
}
