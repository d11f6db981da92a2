/*
 * Lets around advice proceed into sendCashierTimeList_aroundBody10: run casts stored state slots
 * to server, List and join point and returns the body's result unchanged.
 */
package equ.srv;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure11 extends AroundClosure
{
  public EquipmentServer$AjcClosure11(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return EquipmentServer.sendCashierTimeList_aroundBody10((EquipmentServer)state[0], (List)state[1], (JoinPoint)state[2]);
  }
}
