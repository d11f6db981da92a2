/*
 * Lets AspectJ around advice proceed into the unadvised readRequestZReportSumMap body with the
 * captured string and two dates.
 */
package equ.srv;

import java.time.LocalDate;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure305 extends AroundClosure { 
	public EquipmentServer$AjcClosure305(Object[] args) { 
		super(args); 
	}
	@Override
	public Object run(Object[] args) { 
		Object[] state = this.state;
		// The state order is server, String, LocalDate, LocalDate, join point; a mismatched slot
		// makes its cast throw.
		return EquipmentServer.readRequestZReportSumMap_aroundBody304((EquipmentServer)state[0],(String)state[1],(LocalDate)state[2],(LocalDate)state[3],(JoinPoint) (state[4])); 
	}
}
