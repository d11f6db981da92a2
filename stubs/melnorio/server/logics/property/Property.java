// Stands in for the platform's property (melnorio.server.logics): values kept in memory by their keys, or calculated from them.
package melnorio.server.logics.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import melnorio.base.col.interfaces.immutable.ImMap;
import melnorio.server.data.expr.Expr;
import melnorio.server.data.expr.key.KeyExpr;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.NullValue;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.logics.property.oraction.PropertyInterface;

public class Property<T extends PropertyInterface> {
    public final List<T> interfaces;
    private final Function<List<ObjectValue>, ObjectValue> calc;
    private final Map<List<Object>, ObjectValue> values = new HashMap<>();

    public Property(List<T> interfaces, Function<List<ObjectValue>, ObjectValue> calc) {
        this.interfaces = interfaces;
        this.calc = calc;
    }

    public ObjectValue read(List<ObjectValue> keys) {
        if (keys.stream().anyMatch(key -> key instanceof NullValue))
            return NullValue.instance;
        return calc != null ? calc.apply(keys) : values.getOrDefault(keyValues(keys), NullValue.instance);
    }

    public void change(List<? extends ObjectValue> keys, ObjectValue value) {
        if (value instanceof NullValue)
            values.remove(keyValues(keys));
        else
            values.put(keyValues(keys), value);
    }

    private static List<Object> keyValues(List<? extends ObjectValue> keys) {
        return keys.stream().map(ObjectValue::getValue).collect(Collectors.toList());
    }

    public Expr getExpr(ImMap<T, ? extends Expr> mapExprs) {
        List<Expr> exprs = new ArrayList<>();
        for (T propertyInterface : interfaces)
            exprs.add(mapExprs.get(propertyInterface));
        return new Expr() {
            @Override
            public ObjectValue calculate(Map<KeyExpr, DataObject> keys) {
                return read(exprs.stream().map(expr -> expr.calculate(keys)).collect(Collectors.toList()));
            }
        };
    }
}
