/*
 * Lets around advice proceed into readTransactionInfo body 302, using the captured server and
 * string.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure303 extends AroundClosure { 
	public EquipmentServer$AjcClosure303(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The result is handed back directly; the args parameter passed to run is ignored.
		return EquipmentServer.readTransactionInfo_aroundBody302((EquipmentServer)state[0],(String)state[1],(JoinPoint) (state[2])); 
	}
}
