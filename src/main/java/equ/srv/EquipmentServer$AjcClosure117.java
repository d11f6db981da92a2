/*
 * Lets around advice proceed into readTerminalOrderList's body: run casts stored state to server,
 * RequestExchange and join point and returns whatever the body returns, ignoring its own argument.
 */
package equ.srv;

import equ.api.RequestExchange;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EquipmentServer$AjcClosure117 extends AroundClosure
{
  public EquipmentServer$AjcClosure117(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return EquipmentServer.readTerminalOrderList_aroundBody116((EquipmentServer)state[0], (RequestExchange)state[1], (JoinPoint)state[2]);
  }
}
