/*
 * Does the same as closure 259, but calls errorTransactionReport body 260 instead of body 258.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure261 extends AroundClosure { 
	public EquipmentServer$AjcClosure261(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// Returns null after the void call; the args parameter passed to run is not used.
		EquipmentServer.errorTransactionReport_aroundBody260((EquipmentServer)state[0],(Long)state[1],(Throwable)state[2],(JoinPoint) (state[3])); return null; 
	}
}
