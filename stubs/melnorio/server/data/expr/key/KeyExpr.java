// Stands in for the platform's key expression (melnorio.server.data): the object a query row has for this key.
package melnorio.server.data.expr.key;

import java.util.Map;

import melnorio.server.data.expr.Expr;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.ObjectValue;

public class KeyExpr extends Expr {
    private final String name;

    public KeyExpr(String name) {
        this.name = name;
    }

    @Override
    public ObjectValue calculate(Map<KeyExpr, DataObject> keys) {
        return keys.get(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
