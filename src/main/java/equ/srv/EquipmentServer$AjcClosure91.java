/*
 * Lets around advice resume the succeedDeleteBarcode body through AroundClosure by rebuilding
 * typed arguments from the stored state array.
 */
package equ.srv;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure91 extends AroundClosure
{

	public EquipmentServer$AjcClosure91(Object[] args)
	{
		super(args);
	}

	public Object run(Object args0[])
	{
		Object state[] = this.state;
		// The slots must hold target, Integer, Set and JoinPoint in order; a slot of another type
		// makes the cast throw ClassCastException.
		equ.srv.EquipmentServer.succeedDeleteBarcode_aroundBody90((equ.srv.EquipmentServer)state[0], (java.lang.Integer)state[1], (Set)state[2], (JoinPoint)state[3]);
		return null;
	}
}
