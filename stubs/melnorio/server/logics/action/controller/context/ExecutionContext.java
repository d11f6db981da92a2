// Stands in for the platform's action context (melnorio.server.logics): the store and the messages for the client.
package melnorio.server.logics.action.controller.context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import melnorio.interop.action.ClientAction;
import melnorio.server.data.sql.exception.SQLHandledException;
import melnorio.server.data.value.DataObject;
import melnorio.server.language.ScriptingLogicsModule;
import melnorio.server.logics.classes.user.ConcreteCustomClass;
import melnorio.server.logics.property.oraction.PropertyInterface;

public class ExecutionContext<P extends PropertyInterface> {
    private final ScriptingLogicsModule LM;
    private final List<ClientAction> delayedActions = new ArrayList<>();

    public ExecutionContext(ScriptingLogicsModule LM) {
        this.LM = LM;
    }

    public ScriptingLogicsModule getLM() {
        return LM;
    }

    public void delayUserInteraction(ClientAction action) {
        delayedActions.add(action);
    }

    public List<ClientAction> getDelayedActions() {
        return delayedActions;
    }

    public DataObject addObject(ConcreteCustomClass customClass) throws SQLException, SQLHandledException {
        return LM.addObject(customClass);
    }

    // the store writes each change at once and has no constraints to check, so nothing is left to apply
    public void apply() throws SQLException, SQLHandledException {
    }
}
