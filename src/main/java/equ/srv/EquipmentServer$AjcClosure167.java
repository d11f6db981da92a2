/*
 * Lets around advice proceed into succeedExtraCheckZReport_aroundBody166: run casts stored state
 * to server, Set and join point, ignores its own argument, and returns null.
 */
package equ.srv;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure167 extends AroundClosure
{
  public EquipmentServer$AjcClosure167(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    EquipmentServer.succeedExtraCheckZReport_aroundBody166((EquipmentServer)state[0], (Set)state[1], (JoinPoint)state[2]); return null;
  }
}
