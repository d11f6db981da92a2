package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure59 extends AroundClosure {

	public Property$AjcClosure59(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return org.aspectj.runtime.internal.Conversions.booleanObject(Property.checkInferFull_aroundBody58(
				(melnorio.server.logics.property.Property) state[0],
				(melnorio.base.col.interfaces.immutable.ImCol) state[1],
				(org.aspectj.lang.JoinPoint) state[2]
		));
	}
}
