package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure73 extends AroundClosure {

	public Property$AjcClosure73(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return Property.getSelectProperty_aroundBody72(
				(melnorio.server.logics.property.Property) state[0],
				(melnorio.base.col.interfaces.immutable.ImList) state[1],
				org.aspectj.runtime.internal.Conversions.booleanValue(state[2]),
				(org.aspectj.lang.JoinPoint) state[3]
		);
	}
}
