// Stands in for the platform's base of Java-written actions (melnorio.server.physics): lookups in the module's store.
package melnorio.server.physics.dev.integration.internal.to;

import java.sql.SQLException;

import melnorio.server.data.sql.exception.SQLHandledException;
import melnorio.server.language.ScriptingErrorLog;
import melnorio.server.language.ScriptingLogicsModule;
import melnorio.server.language.property.LP;
import melnorio.server.logics.action.controller.context.ExecutionContext;
import melnorio.server.logics.classes.ValueClass;
import melnorio.server.logics.property.classes.ClassPropertyInterface;

public abstract class InternalAction {
    protected final ScriptingLogicsModule LM;

    public InternalAction(ScriptingLogicsModule LM) {
        this.LM = LM;
    }

    public abstract void executeInternal(ExecutionContext<ClassPropertyInterface> context) throws SQLException, SQLHandledException;

    protected LP<?> findProperty(String canonicalName) throws ScriptingErrorLog.SemanticErrorException {
        return LM.findProperty(canonicalName);
    }

    protected ValueClass findClass(String name) throws ScriptingErrorLog.SemanticErrorException {
        return LM.findClass(name);
    }

    protected LP<?> is(ValueClass valueClass) {
        return LM.is(valueClass);
    }
}
