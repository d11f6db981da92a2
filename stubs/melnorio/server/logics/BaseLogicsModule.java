// Stands in for the platform's base logics module (melnorio.server.logics): only the woven _aroundBodyN statics its AspectJ closures call, with plain bodies.
package melnorio.server.logics;

import melnorio.server.language.EvalScriptingLogicsModule;
import melnorio.server.language.property.LP;
import melnorio.server.logics.action.session.changed.IncrementType;
import melnorio.server.logics.classes.StaticClass;
import melnorio.server.logics.classes.ValueClass;
import melnorio.server.logics.classes.data.DataClass;
import melnorio.server.logics.classes.user.CustomClass;
import melnorio.server.logics.event.PrevScope;
import melnorio.server.logics.form.interactive.property.GroupObjectProp;
import melnorio.server.logics.form.struct.FormEntity;
import melnorio.server.logics.form.struct.object.GroupObjectEntity;
import melnorio.server.logics.form.struct.object.ObjectEntity;
import melnorio.server.logics.form.struct.property.PropertyDrawEntity;

import org.aspectj.lang.JoinPoint;

public class BaseLogicsModule {

    static Object getFormEditReport_aroundBody0(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormDrop_aroundBody2(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormRefresh_aroundBody4(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormApply_aroundBody6(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormCancel_aroundBody8(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormOk_aroundBody10(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormClose_aroundBody12(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormApplied_aroundBody14(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormShare_aroundBody16(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getPolyEdit_aroundBody18(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormEdit_aroundBody20(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormEditObject_aroundBody22(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getPolyDelete_aroundBody24(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getFormDelete_aroundBody26(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getCanceled_aroundBody28(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getApplyMessage_aroundBody30(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getLogMessage_aroundBody32(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getEmpty_aroundBody34(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getEmptyObject_aroundBody36(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object is_aroundBody38(BaseLogicsModule ajc$this, ValueClass p1, JoinPoint thisJoinPoint) { return null; }
    static Object object_aroundBody40(BaseLogicsModule ajc$this, ValueClass p1, JoinPoint thisJoinPoint) { return null; }
    static Object not_aroundBody42(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object addCProp_aroundBody44(BaseLogicsModule ajc$this, StaticClass p1, Object p2, JoinPoint thisJoinPoint) { return null; }
    static Object addCastProp_aroundBody46(BaseLogicsModule ajc$this, DataClass p1, JoinPoint thisJoinPoint) { return null; }
    static Object addSumProp_aroundBody48(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object addMultProp_aroundBody50(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object addSubtractProp_aroundBody52(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object addDivideProp_aroundBody54(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object addRoundProp_aroundBody56(BaseLogicsModule ajc$this, boolean p1, JoinPoint thisJoinPoint) { return null; }
    static Object getRequestedValueProperty_aroundBody58(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getExportValueProperty_aroundBody62(BaseLogicsModule ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object addOldProp_aroundBody66(BaseLogicsModule ajc$this, LP<?> p1, PrevScope p2, JoinPoint thisJoinPoint) { return null; }
    static Object addCHProp_aroundBody68(BaseLogicsModule ajc$this, LP<?> p1, IncrementType p2, PrevScope p3,
            JoinPoint thisJoinPoint) { return null; }
    static Object addClassProp_aroundBody70(BaseLogicsModule ajc$this, LP<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object getObjValueProp_aroundBody72(BaseLogicsModule ajc$this, FormEntity p1, ObjectEntity p2, JoinPoint thisJoinPoint) { return null; }
    static Object getObjIntervalProp_aroundBody74(BaseLogicsModule ajc$this, FormEntity p1, ObjectEntity p2, ObjectEntity p3, LP<?> p4, LP<?> p5,
            LP<?> p6, JoinPoint thisJoinPoint) { return null; }
    static Object getAddObjectAction_aroundBody76(BaseLogicsModule ajc$this, FormEntity p1, ObjectEntity p2, CustomClass p3,
            JoinPoint thisJoinPoint) { return null; }
    static Object addGroupObjectProp_aroundBody78(BaseLogicsModule ajc$this, GroupObjectEntity p1, GroupObjectProp p2,
            JoinPoint thisJoinPoint) { return null; }
    static Object addValueObjectProp_aroundBody80(BaseLogicsModule ajc$this, ObjectEntity p1, JoinPoint thisJoinPoint) { return null; }
    static Object getFormNavigatorAction_aroundBody82(BaseLogicsModule ajc$this, FormEntity p1, JoinPoint thisJoinPoint) { return null; }
    static Object getAddFormAction_aroundBody84(BaseLogicsModule ajc$this, CustomClass p1, FormEntity p2, ObjectEntity p3,
            JoinPoint thisJoinPoint) { return null; }
    static Object getEditFormAction_aroundBody86(BaseLogicsModule ajc$this, CustomClass p1, JoinPoint thisJoinPoint) { return null; }
    static Object getDeleteAction_aroundBody88(BaseLogicsModule ajc$this, CustomClass p1, JoinPoint thisJoinPoint) { return null; }
    static Object addOrderAProp_aroundBody90(BaseLogicsModule ajc$this, GroupObjectEntity p1, LP<?> p2, JoinPoint thisJoinPoint) { return null; }
    static Object addReadOrdersAProp_aroundBody92(BaseLogicsModule ajc$this, GroupObjectEntity p1, LP<?> p2, JoinPoint thisJoinPoint) { return null; }
    static Object addFilterAProp_aroundBody94(BaseLogicsModule ajc$this, GroupObjectEntity p1, LP<?> p2, JoinPoint thisJoinPoint) { return null; }
    static Object addReadFiltersAProp_aroundBody96(BaseLogicsModule ajc$this, GroupObjectEntity p1, LP<?> p2,
            JoinPoint thisJoinPoint) { return null; }
    static Object addFilterGroupAProp_aroundBody98(BaseLogicsModule ajc$this, Integer p1, LP<?> p2, JoinPoint thisJoinPoint) { return null; }
    static Object addReadFilterGroupsAProp_aroundBody100(BaseLogicsModule ajc$this, Integer p1, LP<?> p2, JoinPoint thisJoinPoint) { return null; }
    static Object addFilterPropertyAProp_aroundBody102(BaseLogicsModule ajc$this, PropertyDrawEntity p1, LP<?> p2,
            JoinPoint thisJoinPoint) { return null; }
    static Object addReadFiltersPropertyAProp_aroundBody104(BaseLogicsModule ajc$this, PropertyDrawEntity p1, LP<?> p2,
            JoinPoint thisJoinPoint) { return null; }
    static Object evaluateRun_aroundBody106(BaseLogicsModule ajc$this, String p1, EvalScriptingLogicsModule p2, boolean p3,
            JoinPoint thisJoinPoint) { return null; }
}
