package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure39 extends AroundClosure {

	public Property$AjcClosure39(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return Property.getUsedChanges_aroundBody38(
				(melnorio.server.logics.property.Property) state[0],
				(melnorio.server.logics.action.session.change.StructChanges) state[1],
				(org.aspectj.lang.JoinPoint) state[2]
		);
	}
}
