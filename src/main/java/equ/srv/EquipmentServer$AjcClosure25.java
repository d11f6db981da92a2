/*
 * Wraps the unadvised readDiscountCardList body so AspectJ around advice can proceed with the call
 * it captured.
 */
package equ.srv;

import equ.api.RequestExchange;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure25 extends AroundClosure { 
	public EquipmentServer$AjcClosure25(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// Each cast throws ClassCastException if a slot holds another type than server, request
		// exchange or join point, in that order.
		return EquipmentServer.readDiscountCardList_aroundBody24((EquipmentServer)state[0],(RequestExchange)state[1],(JoinPoint) (state[2])); 
	}
}
