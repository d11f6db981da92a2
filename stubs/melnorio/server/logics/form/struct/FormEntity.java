// Stands in for the platform's form structure (melnorio.server.logics): only the woven _aroundBodyN statics its AspectJ closures call, with plain bodies.
package melnorio.server.logics.form.struct;

import melnorio.base.col.interfaces.immutable.ImSet;
import melnorio.server.logics.action.flow.FormChangeFlowType;
import melnorio.server.logics.form.struct.object.GroupObjectEntity;
import melnorio.server.logics.form.struct.order.OrderEntity;

import org.aspectj.lang.JoinPoint;

public class FormEntity {

    static Object getPivotGroupProps_aroundBody0(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getPivotMeasureProps_aroundBody2(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getUserPrefsHiddenProperties_aroundBody4(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getGroupFixedFilters_aroundBody6(FormEntity ajc$this, ImSet p1, boolean p2, JoinPoint thisJoinPoint) { return null; }
    static Object getGroupProperties_aroundBody8(FormEntity ajc$this, ImSet p1, boolean p2, JoinPoint thisJoinPoint) { return null; }
    static Object getAllGroupProperties_aroundBody10(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getAllGroupColumns_aroundBody12(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object findChangedProperties_aroundBody14(FormEntity ajc$this, OrderEntity p1, boolean p2, JoinPoint thisJoinPoint) { return null; }
    static Object getGroupOrdersList_aroundBody16(FormEntity ajc$this, ImSet p1, JoinPoint thisJoinPoint) { return null; }
    static boolean hasNoChange_aroundBody18(FormEntity ajc$this, FormChangeFlowType p1, JoinPoint thisJoinPoint) { return false; }
    static boolean hasNoProperties_aroundBody20(FormEntity ajc$this, GroupObjectEntity p1, JoinPoint thisJoinPoint) { return false; }
    static boolean usedAsGroupColumn_aroundBody22(FormEntity ajc$this, GroupObjectEntity p1, JoinPoint thisJoinPoint) { return false; }
    static Object getImportHierarchy_aroundBody24(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getCachedStaticHierarchy_aroundBody26(FormEntity ajc$this, boolean p1, ImSet p2, JoinPoint thisJoinPoint) { return null; }
    static Object getGroupHierarchy_aroundBody28(FormEntity ajc$this, boolean p1, ImSet p2, JoinPoint thisJoinPoint) { return null; }
    static Object getSingleGroupObjectHierarchy_aroundBody30(FormEntity ajc$this, GroupObjectEntity p1, JoinPoint thisJoinPoint) { return null; }
    static boolean isMap_aroundBody32(FormEntity ajc$this, GroupObjectEntity p1, JoinPoint thisJoinPoint) { return false; }
    static boolean isCalendarDate_aroundBody34(FormEntity ajc$this, GroupObjectEntity p1, JoinPoint thisJoinPoint) { return false; }
    static boolean isCalendarDateTime_aroundBody36(FormEntity ajc$this, GroupObjectEntity p1, JoinPoint thisJoinPoint) { return false; }
    static boolean isCalendarPeriod_aroundBody38(FormEntity ajc$this, GroupObjectEntity p1, JoinPoint thisJoinPoint) { return false; }
    static boolean hasFooters_aroundBody40(FormEntity ajc$this, GroupObjectEntity p1, JoinPoint thisJoinPoint) { return false; }
    static Object getDrawDynamicHideableContainers_aroundBody42(FormEntity ajc$this, GroupObjectEntity p1, JoinPoint thisJoinPoint) { return null; }
    static Object getPropertyComponents_aroundBody44(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getBaseComponents_aroundBody46(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getObjects_aroundBody48(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object getShareAction_aroundBody50(FormEntity ajc$this, JoinPoint thisJoinPoint) { return null; }
}
