/*
 * Lets around advice resume the finishDeleteBarcode body through AroundClosure by rebuilding typed
 * arguments from the stored state array.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class EquipmentServer$AjcClosure81 extends AroundClosure
{

	public EquipmentServer$AjcClosure81(Object[] args)
	{
		super(args);
	}

	public Object run(Object args0[])
	{
		Object state[] = this.state;
		// Conversions.booleanValue unboxes slot 2 for the primitive boolean parameter; the body
		// returns nothing, so run returns null.
		equ.srv.EquipmentServer.finishDeleteBarcode_aroundBody80((equ.srv.EquipmentServer)state[0], (java.lang.Integer)state[1], Conversions.booleanValue(state[2]), (JoinPoint)state[3]);
		return null;
	}
}
