/*
 * Forwards around-advice proceed calls to the unadvised errorEquipmentServerReport body, with the
 * arguments captured at the join point.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure265 extends AroundClosure { 
	public EquipmentServer$AjcClosure265(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// There are five slots: the server, a string, a Throwable, another string, then the join
		// point; null is returned for the void body.
		EquipmentServer.errorEquipmentServerReport_aroundBody264((EquipmentServer)state[0],(String)state[1],(Throwable)state[2],(String)state[3],(JoinPoint) (state[4])); return null; 
	}
}
