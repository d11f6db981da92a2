/*
 * Lets around advice proceed into the unadvised getEquApiVersion body, which takes only the server
 * and the join point.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class EquipmentServer$AjcClosure3 extends AroundClosure { 
	public EquipmentServer$AjcClosure3(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The body returns a primitive int, so Conversions.intObject boxes it to meet run's Object
		// return type.
		return Conversions.intObject(EquipmentServer.getEquApiVersion_aroundBody2((EquipmentServer)state[0],(JoinPoint) (state[1]))); 
	}
}
