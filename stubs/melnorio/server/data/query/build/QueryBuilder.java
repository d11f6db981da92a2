// Stands in for the platform's query (melnorio.server.data): runs over every combination of the store's objects.
package melnorio.server.data.query.build;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melnorio.base.col.MapFact;
import melnorio.base.col.interfaces.immutable.ImMap;
import melnorio.base.col.interfaces.immutable.ImOrderMap;
import melnorio.base.col.interfaces.immutable.ImRevMap;
import melnorio.server.data.expr.Expr;
import melnorio.server.data.expr.key.KeyExpr;
import melnorio.server.data.sql.exception.SQLHandledException;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.data.where.Where;
import melnorio.server.logics.action.controller.context.ExecutionContext;

public class QueryBuilder<K, V> {
    private final ImRevMap<K, KeyExpr> mapKeys;
    private final Map<V, Expr> properties = new LinkedHashMap<>();
    private final List<Where> wheres = new ArrayList<>();

    public QueryBuilder(ImRevMap<K, KeyExpr> mapKeys) {
        this.mapKeys = mapKeys;
    }

    public void addProperty(V name, Expr expr) {
        properties.put(name, expr);
    }

    public void and(Where where) {
        wheres.add(where);
    }

    /**
     * Unlike the platform, which runs this as a SQL query, the stub builds every row in memory.
     * Each key takes every object of the store, whatever its class, so 2 keys over 100 objects
     * give 100 × 100 = 10,000 rows, and each row is tested against all the conditions.
     */
    public ImOrderMap<ImMap<K, DataObject>, ImMap<V, ObjectValue>> executeClasses(ExecutionContext<?> context) throws SQLException, SQLHandledException {
        List<Map<KeyExpr, DataObject>> rows = List.of(Map.of());
        for (int i = 0; i < mapKeys.size(); i++) {
            List<Map<KeyExpr, DataObject>> longerRows = new ArrayList<>();
            for (Map<KeyExpr, DataObject> row : rows) {
                for (DataObject object : context.getLM().getObjects()) {
                    Map<KeyExpr, DataObject> longerRow = new HashMap<>(row);
                    longerRow.put(mapKeys.getValue(i), object);
                    longerRows.add(longerRow);
                }
            }
            rows = longerRows;
        }

        MapFact.ListMap<ImMap<K, DataObject>, ImMap<V, ObjectValue>> result = new MapFact.ListMap<>();
        for (Map<KeyExpr, DataObject> row : rows) {
            if (wheres.stream().allMatch(where -> where.holds(row))) {
                MapFact.ListMap<K, DataObject> keys = new MapFact.ListMap<>();
                for (int i = 0; i < mapKeys.size(); i++)
                    keys.put(mapKeys.getKey(i), row.get(mapKeys.getValue(i)));
                MapFact.ListMap<V, ObjectValue> values = new MapFact.ListMap<>();
                properties.forEach((name, expr) -> values.put(name, expr.calculate(row)));
                result.put(keys, values);
            }
        }
        return result;
    }
}
