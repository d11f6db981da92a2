/*
 * Lets around advice proceed into sendCashierTimeList_aroundBody12: run reads server, List and
 * join point from stored state, not from its argument, and returns the body's result.
 */
package equ.srv;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure13 extends AroundClosure
{
  public EquipmentServer$AjcClosure13(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return EquipmentServer.sendCashierTimeList_aroundBody12((EquipmentServer)state[0], (List)state[1], (JoinPoint)state[2]);
  }
}
