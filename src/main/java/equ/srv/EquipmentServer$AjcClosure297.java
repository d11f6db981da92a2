/*
 * Lets around advice proceed into readTransactionInfo body 296, using the captured server and
 * string.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure297 extends AroundClosure { 
	public EquipmentServer$AjcClosure297(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// Slot order is server, String, join point; the result is returned to the advice as is.
		return EquipmentServer.readTransactionInfo_aroundBody296((EquipmentServer)state[0],(String)state[1],(JoinPoint) (state[2])); 
	}
}
