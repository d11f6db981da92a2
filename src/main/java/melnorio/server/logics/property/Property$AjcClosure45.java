package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure45 extends AroundClosure {

	public Property$AjcClosure45(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return Property.getType_aroundBody44(
				(melnorio.server.logics.property.Property) state[0],
				(org.aspectj.lang.JoinPoint) state[1]
		);
	}
}
