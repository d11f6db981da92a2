/*
 * Lets around advice proceed into errorRequestExchange_aroundBody142: run casts stored state to
 * server, Map and join point, ignores its argument, and returns null.
 */
package equ.srv;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure143 extends AroundClosure
{
  public EquipmentServer$AjcClosure143(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    EquipmentServer.errorRequestExchange_aroundBody142((EquipmentServer)state[0], (Map)state[1], (JoinPoint)state[2]); return null;
  }
}
