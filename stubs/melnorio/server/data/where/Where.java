// Stands in for the platform's query condition (melnorio.server.data): tested on the keys of one row.
package melnorio.server.data.where;

import java.util.Map;

import melnorio.server.data.expr.key.KeyExpr;
import melnorio.server.data.value.DataObject;

public interface Where {

    boolean holds(Map<KeyExpr, DataObject> keys);
}
