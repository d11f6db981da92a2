/*
 * An around closure for evaluateRun_aroundBody106. run takes the module, the code string, the
 * EvalScriptingLogicsModule, the action flag and the join point from the captured state, in that
 * order.
 */
package melnorio.server.logics;

import melnorio.server.language.EvalScriptingLogicsModule;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class BaseLogicsModule$AjcClosure107 extends AroundClosure {

    public BaseLogicsModule$AjcClosure107(Object[] args) { super(args); }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        BaseLogicsModule ajc$this = (BaseLogicsModule)state[0];
        String code = (String)state[1];
        EvalScriptingLogicsModule module = (EvalScriptingLogicsModule)state[2];
        // The state array holds only objects, so the flag in slot 3 is stored boxed. Conversions
        // turns it back into the primitive boolean that the body method's parameter needs.
        boolean action = Conversions.booleanValue(state[3]);
        JoinPoint thisJoinPoint = (JoinPoint)state[4];
        return BaseLogicsModule.evaluateRun_aroundBody106(ajc$this, code, module, action, thisJoinPoint);
    }
}
