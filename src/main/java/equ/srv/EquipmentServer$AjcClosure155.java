/*
 * Lets around advice proceed into readZReportSumMap_aroundBody154: run casts stored state to
 * server, Set and join point and returns the body's result.
 */
package equ.srv;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure155 extends AroundClosure
{
  public EquipmentServer$AjcClosure155(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return EquipmentServer.readZReportSumMap_aroundBody154((EquipmentServer)state[0], (Set)state[1], (JoinPoint)state[2]);
  }
}
