/*
 * Lets AspectJ around advice proceed into the unadvised clearedMachineryTransaction body using the
 * arguments captured at the join point.
 */
package equ.srv;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure251 extends AroundClosure { 
	public EquipmentServer$AjcClosure251(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The body returns nothing, so run returns null to meet its Object return type.
		EquipmentServer.clearedMachineryTransaction_aroundBody250((EquipmentServer)state[0],(Long)state[1],(List)state[2],(JoinPoint) (state[3])); return null; 
	}
}
