/*
 * Lets around advice proceed into getProcessMonitorTaskJSON body 278, using the captured server
 * and string.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure279 extends AroundClosure { 
	public EquipmentServer$AjcClosure279(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The slots are the server, a string and the join point; the body's result is returned
		// unchanged.
		return EquipmentServer.getProcessMonitorTaskJSON_aroundBody278((EquipmentServer)state[0],(String)state[1],(JoinPoint) (state[2])); 
	}
}
