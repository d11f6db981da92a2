/*
 * Lets around advice proceed into readZReportSumMap_aroundBody158: run takes server, Set and join
 * point from stored state and returns whatever the body returns.
 */
package equ.srv;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure159 extends AroundClosure
{
  public EquipmentServer$AjcClosure159(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return EquipmentServer.readZReportSumMap_aroundBody158((EquipmentServer)state[0], (Set)state[1], (JoinPoint)state[2]);
  }
}
