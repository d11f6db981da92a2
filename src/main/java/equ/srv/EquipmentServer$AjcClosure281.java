/*
 * Bridges around advice to finishProcessMonitorTask body 280, replaying the captured server and
 * two strings.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure281 extends AroundClosure { 
	public EquipmentServer$AjcClosure281(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The body is void, so run returns null; the args parameter goes unused.
		EquipmentServer.finishProcessMonitorTask_aroundBody280((EquipmentServer)state[0],(String)state[1],(String)state[2],(JoinPoint) (state[3])); return null; 
	}
}
