/*
 * Lets around advice resume the errorDeleteBarcodeReport body through AroundClosure by rebuilding
 * typed arguments from the stored state array.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure79 extends AroundClosure
{

	public EquipmentServer$AjcClosure79(Object[] args)
	{
		super(args);
	}

	public Object run(Object args0[])
	{
		Object state[] = this.state;
		// The state slots must hold target, Integer, Exception and JoinPoint in that order; the
		// run argument is ignored.
		equ.srv.EquipmentServer.errorDeleteBarcodeReport_aroundBody78((equ.srv.EquipmentServer)state[0], (java.lang.Integer)state[1], (java.lang.Exception)state[2], (JoinPoint)state[3]);
		return null;
	}
}
