/*
 * Lets AspectJ around advice proceed into the unadvised sendSucceededSoftCheckInfo body with the
 * captured arguments.
 */
package equ.srv;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure293 extends AroundClosure { 
	public EquipmentServer$AjcClosure293(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The slots are the server, a string, a raw Map and the join point; the body's result
		// passes back unchanged.
		return EquipmentServer.sendSucceededSoftCheckInfo_aroundBody292((EquipmentServer)state[0],(String)state[1],(Map)state[2],(JoinPoint) (state[3])); 
	}
}
