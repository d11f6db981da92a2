/*
 * Lets around advice proceed into the errorRequestExchange body taking Long and Throwable: run
 * casts stored slots 0 to 3 accordingly and returns null.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure147 extends AroundClosure
{
  public EquipmentServer$AjcClosure147(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    EquipmentServer.errorRequestExchange_aroundBody146((EquipmentServer)state[0], (Long)state[1], (Throwable)state[2], (JoinPoint)state[3]); return null;
  }
}
