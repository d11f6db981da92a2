/*
 * Lets around advice proceed into succeedExtraCheckZReport_aroundBody162: run casts stored state
 * to server, Set and join point and returns null, as the body is void.
 */
package equ.srv;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure163 extends AroundClosure
{
  public EquipmentServer$AjcClosure163(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    EquipmentServer.succeedExtraCheckZReport_aroundBody162((EquipmentServer)state[0], (Set)state[1], (JoinPoint)state[2]); return null;
  }
}
