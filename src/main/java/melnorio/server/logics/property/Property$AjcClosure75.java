/*
 * Connects AspectJ around advice to Property's getDefaultEventAction_aroundBody74: the constructor
 * stores the argument array, and run casts its six slots in order and returns the result of that
 * call.
 */
package melnorio.server.logics.property;

import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure75 extends AroundClosure {

	public Property$AjcClosure75(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		// arguments come from the state captured by the closure, not from run's parameter
		Object[] state = this.state;
		// Slots 1 and 4 are both String, so swapping them would pass the casts yet hand the wrong
		// values to the method.
		return Property.getDefaultEventAction_aroundBody74(
				(melnorio.server.logics.property.Property) state[0],
				(java.lang.String) state[1],
				(melnorio.server.logics.form.interactive.action.edit.FormSessionScope) state[2],
				(melnorio.base.col.interfaces.immutable.ImList) state[3],
				(java.lang.String) state[4],
				(org.aspectj.lang.JoinPoint) state[5]
		);
	}
}
