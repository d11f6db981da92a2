/*
 * Lets around advice proceed into getEquApiVersion's body: run takes the server and join point
 * from the stored state, ignores its own argument, and boxes the int result.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class EquipmentServer$AjcClosure1 extends AroundClosure
{
  public EquipmentServer$AjcClosure1(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return Conversions.intObject(EquipmentServer.getEquApiVersion_aroundBody0((EquipmentServer)state[0], (JoinPoint)state[1]));
  }
}
