/*
 * Lets around advice resume the sendCashierTimeList body through AroundClosure and hands back its
 * return value.
 */
package equ.srv;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure9 extends AroundClosure
{

	public EquipmentServer$AjcClosure9(Object[] args)
	{
		super(args);
	}

	public Object run(Object args0[])
	{
		Object state[] = this.state;
		// The slots are target, List and JoinPoint; the body's result is returned, so proceeding
		// yields it to the advice.
		return equ.srv.EquipmentServer.sendCashierTimeList_aroundBody8((equ.srv.EquipmentServer)state[0], (List)state[1], (JoinPoint)state[2]);
	}
}
