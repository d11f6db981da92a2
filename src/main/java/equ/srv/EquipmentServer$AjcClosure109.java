/*
 * Lets around advice proceed into succeedStopList_aroundBody108: run casts stored state to server,
 * String, Set and join point in that order and returns null, as the body is void.
 */
package equ.srv;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure109 extends AroundClosure
{
  public EquipmentServer$AjcClosure109(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    EquipmentServer.succeedStopList_aroundBody108((EquipmentServer)state[0], (String)state[1], (Set)state[2], (JoinPoint)state[3]); return null;
  }
}
