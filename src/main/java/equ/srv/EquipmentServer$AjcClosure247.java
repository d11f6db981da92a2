/*
 * Wraps the unadvised sendCashDocumentInfo body so AspectJ around advice can proceed with the call
 * it captured.
 */
package equ.srv;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure247 extends AroundClosure { 
	public EquipmentServer$AjcClosure247(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The run argument is ignored; the state slots hold the server, the list and the join
		// point, in that order.
		return EquipmentServer.sendCashDocumentInfo_aroundBody246((EquipmentServer)state[0],(List)state[1],(JoinPoint) (state[2])); 
	}
}
