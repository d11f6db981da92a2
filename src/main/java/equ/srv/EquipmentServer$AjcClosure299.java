/*
 * Lets around advice proceed into readTransactionInfo body 298, which is not the one behind
 * closure 297.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure299 extends AroundClosure { 
	public EquipmentServer$AjcClosure299(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// It uses the same three slots as closure 297; only the target body differs.
		return EquipmentServer.readTransactionInfo_aroundBody298((EquipmentServer)state[0],(String)state[1],(JoinPoint) (state[2])); 
	}
}
