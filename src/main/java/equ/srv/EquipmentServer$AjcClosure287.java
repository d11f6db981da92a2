/*
 * Bridges around advice to finishProcessMonitorTask body 286 instead of the body behind closure
 * 281.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure287 extends AroundClosure { 
	public EquipmentServer$AjcClosure287(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The state order is server, String, String, join point; null is returned because nothing
		// comes back.
		EquipmentServer.finishProcessMonitorTask_aroundBody286((EquipmentServer)state[0],(String)state[1],(String)state[2],(JoinPoint) (state[3])); return null; 
	}
}
