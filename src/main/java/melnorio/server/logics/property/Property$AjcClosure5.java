package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure5 extends AroundClosure {

	public Property$AjcClosure5(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return Property.getChanged_aroundBody4(
				(melnorio.server.logics.property.Property) state[0],
				(melnorio.server.logics.action.session.changed.IncrementType) state[1],
				(melnorio.server.logics.event.PrevScope) state[2],
				(org.aspectj.lang.JoinPoint) state[3]
		);
	}
}
