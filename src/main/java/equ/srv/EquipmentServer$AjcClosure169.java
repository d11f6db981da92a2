/*
 * Lets around advice proceed into readCashRegisterInfo's body: run casts stored state to server,
 * String and join point and returns the body's result directly.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure169 extends AroundClosure
{
  public EquipmentServer$AjcClosure169(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return EquipmentServer.readCashRegisterInfo_aroundBody168((EquipmentServer)state[0], (String)state[1], (JoinPoint)state[2]);
  }
}
