/*
 * Lets around advice reach clearedMachineryTransaction body 254, which is not the body behind
 * closure 251.
 */
package equ.srv;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure255 extends AroundClosure { 
	public EquipmentServer$AjcClosure255(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The state order is server, Long, list, join point; null is returned because the body is
		// void.
		EquipmentServer.clearedMachineryTransaction_aroundBody254((EquipmentServer)state[0],(Long)state[1],(List)state[2],(JoinPoint) (state[3])); return null; 
	}
}
