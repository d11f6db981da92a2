package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure79 extends AroundClosure {

	public Property$AjcClosure79(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return Property.inferInterfaceClasses_aroundBody78(
				(melnorio.server.logics.property.Property) state[0],
				(melnorio.server.logics.property.classes.infer.ExClassSet) state[1],
				(melnorio.server.logics.property.classes.infer.InferType) state[2],
				(org.aspectj.lang.JoinPoint) state[3]
		);
	}
}
