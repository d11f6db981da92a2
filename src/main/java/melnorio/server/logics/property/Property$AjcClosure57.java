package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure57 extends AroundClosure {

	public Property$AjcClosure57(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return org.aspectj.runtime.internal.Conversions.booleanObject(Property.checkInferEmpty_aroundBody56(
				(melnorio.server.logics.property.Property) state[0],
				(org.aspectj.lang.JoinPoint) state[1]
		));
	}
}
