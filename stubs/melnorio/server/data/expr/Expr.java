// Stands in for the platform's expression (melnorio.server.data): calculated at the keys of one query row.
package melnorio.server.data.expr;

import java.util.Map;

import melnorio.server.data.expr.key.KeyExpr;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.data.where.Where;

public abstract class Expr {

    public abstract ObjectValue calculate(Map<KeyExpr, DataObject> keys);

    // the expression is not null
    public Where getWhere() {
        return keys -> calculate(keys) instanceof DataObject;
    }
}
