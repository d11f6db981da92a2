/*
 * Around-advice closure that resumes recalculateClasses_aroundBody122 with the six values captured
 * in its state array: Property, SQLSession, a boxed boolean, BaseClass, PropertyChange and
 * JoinPoint.
 */
package melnorio.server.logics.property;

import melnorio.server.data.sql.SQLSession;
import melnorio.server.logics.action.session.change.PropertyChange;
import melnorio.server.logics.classes.user.BaseClass;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Property$AjcClosure123 extends AroundClosure {
	
  public Property$AjcClosure123(Object[] state) {
       super(state);
   }

   @Override
   public Object run(Object[] state) {
       Object[] state0 = this.state;
       // The boolean in slot 2 is unboxed, and the remaining slots are cast to their parameter
       // types.
       Property.recalculateClasses_aroundBody122((Property) state0[0], (SQLSession) state0[1], org.aspectj.runtime.internal.Conversions.booleanValue(state0[2]), (BaseClass) state0[3], (PropertyChange) state0[4], (JoinPoint) state0[5]);
       // The body returns nothing, so run yields null to satisfy its Object return type.
       return null;
   }
}
