/*
 * Lets around advice proceed into errorRequestExchange_aroundBody138: run casts stored state to
 * server, Map and join point and returns null, since the body is void.
 */
package equ.srv;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure139 extends AroundClosure
{
  public EquipmentServer$AjcClosure139(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    EquipmentServer.errorRequestExchange_aroundBody138((EquipmentServer)state[0], (Map)state[1], (JoinPoint)state[2]); return null;
  }
}
