// Stands in for the platform's property handle (melnorio.server.language): reads, changes and expressions of one property.
package melnorio.server.language.property;

import java.sql.SQLException;
import java.util.Arrays;

import melnorio.base.col.MapFact;
import melnorio.base.col.interfaces.immutable.ImRevMap;
import melnorio.server.data.expr.Expr;
import melnorio.server.data.expr.key.KeyExpr;
import melnorio.server.data.sql.exception.SQLHandledException;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.logics.action.controller.context.ExecutionContext;
import melnorio.server.logics.property.Property;
import melnorio.server.logics.property.oraction.PropertyInterface;

public class LP<T extends PropertyInterface> {
    public final Property<T> property;

    public LP(Property<T> property) {
        this.property = property;
    }

    public Object read(ExecutionContext<?> context, ObjectValue... keys) throws SQLException, SQLHandledException {
        return readClasses(context, keys).getValue();
    }

    public ObjectValue readClasses(ExecutionContext<?> context, ObjectValue... keys) throws SQLException, SQLHandledException {
        return property.read(Arrays.asList(keys));
    }

    public void change(ObjectValue value, ExecutionContext<?> context, DataObject... keys) throws SQLException, SQLHandledException {
        property.change(Arrays.asList(keys), value);
    }

    public Expr getExpr(Expr... exprs) {
        MapFact.ListMap<T, Expr> mapExprs = new MapFact.ListMap<>();
        for (int i = 0; i < exprs.length; i++)
            mapExprs.put(property.interfaces.get(i), exprs[i]);
        return property.getExpr(mapExprs);
    }

    public ImRevMap<T, KeyExpr> getMapKeys() {
        MapFact.ListMap<T, KeyExpr> mapKeys = new MapFact.ListMap<>();
        for (T propertyInterface : property.interfaces)
            mapKeys.put(propertyInterface, new KeyExpr("key" + mapKeys.size()));
        return mapKeys;
    }
}
