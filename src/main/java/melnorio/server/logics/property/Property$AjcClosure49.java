package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure49 extends AroundClosure {

	public Property$AjcClosure49(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		return Property.classToAlg_aroundBody48(
				(melnorio.server.logics.property.Property) state[0],
				(melnorio.server.logics.property.classes.infer.ClassType) state[1],
				(melnorio.base.lambda.CallableWithParam) state[2],
				(org.aspectj.lang.JoinPoint) state[3]
		);
	}
}
