/*
 * Lets around advice proceed into succeedStopList_aroundBody110, which has the same state layout
 * as the 108 closure: server, String, Set and join point. Run returns null.
 */
package equ.srv;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure111 extends AroundClosure
{
  public EquipmentServer$AjcClosure111(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    EquipmentServer.succeedStopList_aroundBody110((EquipmentServer)state[0], (String)state[1], (Set)state[2], (JoinPoint)state[3]); return null;
  }
}
