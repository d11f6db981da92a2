/*
 * Bridges AspectJ around advice to the unadvised errorTransactionReport body and replays the
 * captured arguments.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure259 extends AroundClosure { 
	public EquipmentServer$AjcClosure259(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The slots hold the server, a Long, a Throwable and the join point; the body is void, so
		// null goes back.
		EquipmentServer.errorTransactionReport_aroundBody258((EquipmentServer)state[0],(Long)state[1],(Throwable)state[2],(JoinPoint) (state[3])); return null; 
	}
}
