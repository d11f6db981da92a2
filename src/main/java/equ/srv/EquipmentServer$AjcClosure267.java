/*
 * Forwards around-advice proceed calls to errorEquipmentServerReport body 266 instead of the body
 * used by closure 265.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure267 extends AroundClosure { 
	public EquipmentServer$AjcClosure267(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The slot layout matches closure 265, and so does the null return; only the target body
		// differs.
		EquipmentServer.errorEquipmentServerReport_aroundBody266((EquipmentServer)state[0],(String)state[1],(Throwable)state[2],(String)state[3],(JoinPoint) (state[4])); return null; 
	}
}
