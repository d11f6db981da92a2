/*
 * Lets around advice proceed into errorStopListReport's void body: run casts stored state slots 0
 * to 3 to server, String, Exception and join point, then returns null.
 */
package equ.srv;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure101 extends AroundClosure
{
  public EquipmentServer$AjcClosure101(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    EquipmentServer.errorStopListReport_aroundBody100((EquipmentServer)state[0], (String)state[1], (Exception)state[2], (JoinPoint)state[3]); return null;
  }
}
