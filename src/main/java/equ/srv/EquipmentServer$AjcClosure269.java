/*
 * Forwards around-advice proceed calls to errorEquipmentServerReport body 268, replaying the five
 * captured state slots.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure269 extends AroundClosure { 
	public EquipmentServer$AjcClosure269(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// Each cast must match the slot order server, String, Throwable, String, join point, or
		// run throws.
		EquipmentServer.errorEquipmentServerReport_aroundBody268((EquipmentServer)state[0],(String)state[1],(Throwable)state[2],(String)state[3],(JoinPoint) (state[4])); return null; 
	}
}
