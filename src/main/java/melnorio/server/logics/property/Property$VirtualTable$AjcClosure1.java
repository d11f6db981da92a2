package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$VirtualTable$AjcClosure1 extends AroundClosure {

	public Property$VirtualTable$AjcClosure1(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return Property.VirtualTable.getTableStatKeys_aroundBody0(
				(melnorio.server.logics.property.Property.VirtualTable) state[0],
				(org.aspectj.lang.JoinPoint) state[1]
		);
	}
}
