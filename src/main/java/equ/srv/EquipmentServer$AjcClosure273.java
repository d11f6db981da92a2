/*
 * Lets around advice proceed into getProcessMonitorTaskJSON body 272, using the captured server
 * and string.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure273 extends AroundClosure { 
	public EquipmentServer$AjcClosure273(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// Whatever the body returns is passed straight back to the advice without any conversion.
		return EquipmentServer.getProcessMonitorTaskJSON_aroundBody272((EquipmentServer)state[0],(String)state[1],(JoinPoint) (state[2])); 
	}
}
