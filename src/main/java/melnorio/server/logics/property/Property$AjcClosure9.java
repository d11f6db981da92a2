package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure9 extends AroundClosure {

	public Property$AjcClosure9(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return org.aspectj.runtime.internal.Conversions.booleanObject(Property.isInInterface_aroundBody8(
				(melnorio.server.logics.property.Property) state[0],
				(melnorio.base.col.interfaces.immutable.ImMap) state[1],
				org.aspectj.runtime.internal.Conversions.booleanValue(state[2]),
				(org.aspectj.lang.JoinPoint) state[3]
		));
	}
}
