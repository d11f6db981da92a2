// Stands in for the platform's property (melnorio.server.logics): values kept in memory by their keys, or calculated from them; and the woven statics of its AspectJ closures.
package melnorio.server.logics.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import melnorio.base.col.interfaces.immutable.ImCol;
import melnorio.base.col.interfaces.immutable.ImList;
import melnorio.base.col.interfaces.immutable.ImMap;
import melnorio.base.col.interfaces.immutable.ImSet;
import melnorio.base.lambda.CallableWithParam;
import melnorio.interop.form.property.Compare;
import melnorio.server.data.QueryEnvironment;
import melnorio.server.data.expr.Expr;
import melnorio.server.data.expr.key.KeyExpr;
import melnorio.server.data.sql.SQLSession;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.NullValue;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.data.where.WhereBuilder;
import melnorio.server.logics.action.session.change.CalcDataType;
import melnorio.server.logics.action.session.change.PropertyChange;
import melnorio.server.logics.action.session.change.PropertyChanges;
import melnorio.server.logics.action.session.change.StructChanges;
import melnorio.server.logics.action.session.change.modifier.Modifier;
import melnorio.server.logics.action.session.changed.IncrementType;
import melnorio.server.logics.classes.user.BaseClass;
import melnorio.server.logics.event.PrevScope;
import melnorio.server.logics.form.interactive.action.edit.FormSessionScope;
import melnorio.server.logics.property.classes.infer.AlgType;
import melnorio.server.logics.property.classes.infer.CalcInfoType;
import melnorio.server.logics.property.classes.infer.ClassType;
import melnorio.server.logics.property.classes.infer.ExClassSet;
import melnorio.server.logics.property.classes.infer.InferInfoType;
import melnorio.server.logics.property.classes.infer.InferType;
import melnorio.server.logics.property.oraction.PropertyInterface;

import org.aspectj.lang.JoinPoint;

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

    // the woven _aroundBodyN statics of the AspectJ closures, with plain bodies

    static Object getParseOldDepends_aroundBody0(Property<?> ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getOld_aroundBody2(Property<?> ajc$this, PrevScope p1, JoinPoint thisJoinPoint) { return null; }
    static Object getChanged_aroundBody4(Property<?> ajc$this, IncrementType p1, PrevScope p2, JoinPoint thisJoinPoint) { return null; }
    static Object getVirtualTable_aroundBody6(Property<?> ajc$this, AlgType p1, JoinPoint thisJoinPoint) { return null; }
    static boolean isInInterface_aroundBody8(Property<?> ajc$this, ImMap<?, ?> p1, boolean p2, JoinPoint thisJoinPoint) { return false; }
    static Object getIncrementChange_aroundBody10(Property<?> ajc$this, Modifier p1, JoinPoint thisJoinPoint) { return null; }
    static Object getIncrementChange_aroundBody12(Property<?> ajc$this, PropertyChanges p1, JoinPoint thisJoinPoint) { return null; }
    static Object getMapKeys_aroundBody14(Property<?> ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getNoChange_aroundBody16(Property<?> ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getCorrelations_aroundBody18(Property<?> ajc$this, ImSet p1, ClassType p2, JoinPoint thisJoinPoint) { return null; }
    static Object readChangeTable_aroundBody20(Property<?> ajc$this, String p1, SQLSession p2, Modifier p3, BaseClass p4, QueryEnvironment p5,
            JoinPoint thisJoinPoint) { return null; }
    static Object getConstraintCheckChangeProperty_aroundBody22(Property<?> ajc$this, Property<?> p1, JoinPoint thisJoinPoint) { return null; }
    static boolean isOrDependsComplex_aroundBody24(Property<?> ajc$this, JoinPoint thisJoinPoint) { return false; }
    static boolean aspectHasPreread_aroundBody26(Property<?> ajc$this, StructChanges p1, JoinPoint thisJoinPoint) { return false; }
    static boolean hasGlobalPreread_aroundBody28(Property<?> ajc$this, boolean p1, JoinPoint thisJoinPoint) { return false; }
    static boolean isNoHint_aroundBody30(Property<?> ajc$this, JoinPoint thisJoinPoint) { return false; }
    static Object getSetOrDroppedDepends_aroundBody32(Property<?> ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getEnvDepends_aroundBody34(Property<?> ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getSessionCalcDepends_aroundBody36(Property<?> ajc$this, boolean p1, JoinPoint thisJoinPoint) { return null; }
    static Object getUsedChanges_aroundBody38(Property<?> ajc$this, StructChanges p1, JoinPoint thisJoinPoint) { return null; }
    static Object getClassWhere_aroundBody40(Property<?> ajc$this, ClassType p1, JoinPoint thisJoinPoint) { return null; }
    static Object getInterfaceClasses_aroundBody42(Property<?> ajc$this, ClassType p1, JoinPoint thisJoinPoint) { return null; }
    static Object getType_aroundBody44(Property<?> ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getValueClass_aroundBody46(Property<?> ajc$this, AlgType p1, JoinPoint thisJoinPoint) { return null; }
    static Object classToAlg_aroundBody48(Property<?> ajc$this, ClassType p1, CallableWithParam p2, JoinPoint thisJoinPoint) { return null; }
    static Object getClassWhere_aroundBody50(Property<?> ajc$this, AlgType p1, JoinPoint thisJoinPoint) { return null; }
    static boolean checkInferClasses_aroundBody52(Property<?> ajc$this, ClassType p1, JoinPoint thisJoinPoint) { return false; }
    static boolean checkInferNotNull_aroundBody54(Property<?> ajc$this, ImSet p1, JoinPoint thisJoinPoint) { return false; }
    static boolean checkInferEmpty_aroundBody56(Property<?> ajc$this, JoinPoint thisJoinPoint) { return false; }
    static boolean checkInferFull_aroundBody58(Property<?> ajc$this, ImCol p1, JoinPoint thisJoinPoint) { return false; }
    static Object inferClassValueWhere_aroundBody60(Property<?> ajc$this, InferType p1, ExClassSet p2, JoinPoint thisJoinPoint) { return null; }
    static Object getDataChanges_aroundBody62(Property<?> ajc$this, PropertyChange p1, CalcDataType p2, PropertyChanges p3, WhereBuilder p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getDataChanges_aroundBody64(Property<?> ajc$this, PropertyChange p1, CalcDataType p2, PropertyChanges p3, WhereBuilder p4,
            JoinPoint thisJoinPoint) { return null; }
    static boolean canBeGlobalChanged_aroundBody70(Property<?> ajc$this, JoinPoint thisJoinPoint) { return false; }
    static Object getSelectProperty_aroundBody72(Property<?> ajc$this, ImList p1, boolean p2, JoinPoint thisJoinPoint) { return null; }
    static Object getDefaultEventAction_aroundBody74(Property<?> ajc$this, String p1, FormSessionScope p2, ImList p3, String p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object inferInterfaceClasses_aroundBody76(Property<?> ajc$this, InferType p1, JoinPoint thisJoinPoint) { return null; }
    static Object inferInterfaceClasses_aroundBody78(Property<?> ajc$this, ExClassSet p1, InferType p2, JoinPoint thisJoinPoint) { return null; }
    static boolean needInferredForValueClass_aroundBody80(Property<?> ajc$this, InferType p1, JoinPoint thisJoinPoint) { return false; }
    static Object inferValueClass_aroundBody82(Property<?> ajc$this, ImMap<?, ?> p1, InferType p2, JoinPoint thisJoinPoint) { return null; }
    static Object getQuery_aroundBody84(Property<?> ajc$this, CalcType p1, PropertyChanges p2, PropertyQueryType p3, ImMap<?, ?> p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getQuery_aroundBody86(Property<?> ajc$this, CalcType p1, PropertyChanges p2, PropertyQueryType p3, ImMap<?, ?> p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getQuery_aroundBody88(Property<?> ajc$this, CalcType p1, PropertyChanges p2, PropertyQueryType p3, ImMap<?, ?> p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getQuery_aroundBody90(Property<?> ajc$this, CalcType p1, PropertyChanges p2, PropertyQueryType p3, ImMap<?, ?> p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getJoinExpr_aroundBody94(Property<?> ajc$this, ImMap<?, ?> p1, CalcType p2, PropertyChanges p3, WhereBuilder p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getJoinExpr_aroundBody96(Property<?> ajc$this, ImMap<?, ?> p1, CalcType p2, PropertyChanges p3, WhereBuilder p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getJoinExpr_aroundBody98(Property<?> ajc$this, ImMap<?, ?> p1, CalcType p2, PropertyChanges p3, WhereBuilder p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getExpr_aroundBody104(Property<?> ajc$this, ImMap<?, ?> p1, Modifier p2, boolean p3, WhereBuilder p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getClassProperty_aroundBody106(Property<?> ajc$this, ImSet p1, JoinPoint thisJoinPoint) { return null; }
    static Object getValueClassProperty_aroundBody108(Property<?> ajc$this, JoinPoint thisJoinPoint) { return null; }
    static boolean inferFull_aroundBody110(Property<?> ajc$this, ImCol p1, InferInfoType p2, JoinPoint thisJoinPoint) { return false; }
    static boolean calcFull_aroundBody112(Property<?> ajc$this, ImCol p1, CalcInfoType p2, JoinPoint thisJoinPoint) { return false; }
    static boolean inferNotNull_aroundBody114(Property<?> ajc$this, ImSet p1, InferInfoType p2, JoinPoint thisJoinPoint) { return false; }
    static boolean inferEmpty_aroundBody116(Property<?> ajc$this, InferInfoType p1, JoinPoint thisJoinPoint) { return false; }
    static boolean allowHintIncrement_aroundBody118(Property<?> ajc$this, JoinPoint thisJoinPoint) { return false; }
    static Object getComplexity_aroundBody120(Property<?> ajc$this, boolean p1, JoinPoint thisJoinPoint) { return null; }
    static void recalculateClasses_aroundBody122(Property<?> ajc$this, SQLSession p1, boolean p2, BaseClass p3, PropertyChange p4,
            JoinPoint thisJoinPoint) { }
    static Object checkClasses_aroundBody124(Property<?> ajc$this, SQLSession p1, boolean p2, QueryEnvironment p3, BaseClass p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object getSortedDepends_aroundBody126(Property<?> ajc$this, JoinPoint thisJoinPoint) { return null; }
    static boolean isAggr_aroundBody128(Property<?> ajc$this, JoinPoint thisJoinPoint) { return false; }
    static Object getInterfaceCostStat_aroundBody130(Property<?> ajc$this, ImMap<?, ?> p1, boolean p2, JoinPoint thisJoinPoint) { return null; }
    static Object getInterfaceCostStat_aroundBody132(Property<?> ajc$this, ImMap<?, ?> p1, boolean p2, JoinPoint thisJoinPoint) { return null; }
    static Object getSelectCostStat_aroundBody134(Property<?> ajc$this, ImMap<?, ?> p1, Compare p2, JoinPoint thisJoinPoint) { return null; }
    static Object getSelectCostStat_aroundBody136(Property<?> ajc$this, ImMap<?, ?> p1, Compare p2, JoinPoint thisJoinPoint) { return null; }
    static Object getInterfaceParamExprs_aroundBody138(Property<?> ajc$this, ImSet p1, JoinPoint thisJoinPoint) { return null; }
    static Object getValueParamExpr_aroundBody140(Property<?> ajc$this, JoinPoint thisJoinPoint) { return null; }

    public static class VirtualTable {

        static Object getTableStatKeys_aroundBody0(VirtualTable ajc$this, JoinPoint thisJoinPoint) { return null; }
    }
}
