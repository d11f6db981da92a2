// Stands in for the platform's remote form (melnorio.server.logics): only the woven _aroundBodyN statics its AspectJ closures call, with plain bodies.
package melnorio.server.logics.form.interactive.controller.remote;

import java.util.List;
import java.util.Map;

import melnorio.interop.form.event.FormEvent;
import melnorio.interop.form.object.table.grid.user.design.FormUserPreferences;
import melnorio.interop.form.object.table.grid.user.design.GroupObjectUserPreferences;
import melnorio.interop.form.object.table.grid.user.toolbar.FormGrouping;
import melnorio.interop.form.property.EventSource;

import org.aspectj.lang.JoinPoint;

public class RemoteForm {

    static Object getGroupReportData_aroundBody0(RemoteForm ajc$this, long p1, long p2, Integer p3, FormUserPreferences p4,
            JoinPoint thisJoinPoint) { return null; }
    static void voidFormAction_aroundBody16(RemoteForm ajc$this, long p1, long p2, JoinPoint thisJoinPoint) { }
    static Object gainedFocus_aroundBody24(RemoteForm ajc$this, long p1, long p2, JoinPoint thisJoinPoint) { return null; }
    static Object getRemoteChanges_aroundBody32(RemoteForm ajc$this, long p1, long p2, boolean p3, boolean p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object changeGroupObject_aroundBody40(RemoteForm ajc$this, long p1, long p2, int p3, byte[] p4, JoinPoint thisJoinPoint) { return null; }
    static Object expandGroupObjectRecursive_aroundBody48(RemoteForm ajc$this, long p1, long p2, int p3, boolean p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object expandGroupObject_aroundBody56(RemoteForm ajc$this, long p1, long p2, int p3, byte[] p4, JoinPoint thisJoinPoint) { return null; }
    static Object collapseGroupObjectRecursive_aroundBody64(RemoteForm ajc$this, long p1, long p2, int p3, boolean p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object pasteMulticellValue_aroundBody104(RemoteForm ajc$this, long p1, long p2, Map<?, ?> p3, Map<?, ?> p4, Map<?, ?> p5,
            JoinPoint thisJoinPoint) { return null; }
    static Object changePropertyOrder_aroundBody112(RemoteForm ajc$this, long p1, long p2, int p3, byte p4, byte[] p5,
            JoinPoint thisJoinPoint) { return null; }
    static Object setPropertyOrders_aroundBody120(RemoteForm ajc$this, long p1, long p2, int p3, List<?> p4, List<?> p5, List<?> p6,
            JoinPoint thisJoinPoint) { return null; }
    static int countRecords_aroundBody128(RemoteForm ajc$this, long p1, long p2, int p3, JoinPoint thisJoinPoint) { return 0; }
    static Object calculateSum_aroundBody136(RemoteForm ajc$this, long p1, long p2, int p3, byte[] p4, JoinPoint thisJoinPoint) { return null; }
    static Object groupData_aroundBody144(RemoteForm ajc$this, long p1, long p2, Map<?, ?> p3, Map<?, ?> p4, Map<?, ?> p5, boolean p6,
            JoinPoint thisJoinPoint) { return null; }
    static Object readGroupings_aroundBody152(RemoteForm ajc$this, long p1, long p2, String p3, JoinPoint thisJoinPoint) { return null; }
    static void saveGrouping_aroundBody160(RemoteForm ajc$this, long p1, long p2, FormGrouping p3, JoinPoint thisJoinPoint) { }
    static Object setUserFilters_aroundBody168(RemoteForm ajc$this, long p1, long p2, Map<?, ?> p3, JoinPoint thisJoinPoint) { return null; }
    static Object setRegularFilter_aroundBody176(RemoteForm ajc$this, long p1, long p2, int p3, int p4, JoinPoint thisJoinPoint) { return null; }
    static Object setViewFilters_aroundBody184(RemoteForm ajc$this, long p1, long p2, byte[][] p3, int p4, JoinPoint thisJoinPoint) { return null; }
    static Object executeEventAction_aroundBody192(RemoteForm ajc$this, long p1, long p2, FormEvent p3, byte[] p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object setTabActive_aroundBody200(RemoteForm ajc$this, long p1, long p2, int p3, int p4, JoinPoint thisJoinPoint) { return null; }
    static Object setContainerCollapsed_aroundBody208(RemoteForm ajc$this, long p1, long p2, int p3, boolean p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object saveUserPreferences_aroundBody216(RemoteForm ajc$this, long p1, long p2, GroupObjectUserPreferences p3, boolean p4, boolean p5,
            String[] p6, JoinPoint thisJoinPoint) { return null; }
    static Object refreshUPHiddenProperties_aroundBody224(RemoteForm ajc$this, long p1, long p2, String p3, String[] p4,
            JoinPoint thisJoinPoint) { return null; }
    static Object executeEventAction_aroundBody232(RemoteForm ajc$this, long p1, long p2, String p3, int[] p4, byte[][] p5, EventSource[] p6,
            byte[][] p7, JoinPoint thisJoinPoint) { return null; }
    static Object getAsyncValues_aroundBody240(RemoteForm ajc$this, long p1, long p2, int p3, byte[] p4, String p5, String p6, int p7, int p8,
            JoinPoint thisJoinPoint) { return null; }
    static Object executeNotificationAction_aroundBody248(RemoteForm ajc$this, long p1, long p2, String p3, JoinPoint thisJoinPoint) { return null; }
    static Object getMetaExternal_aroundBody256(RemoteForm ajc$this, JoinPoint thisJoinPoint) { return null; }
    static Object changeExternal_aroundBody258(RemoteForm ajc$this, long p1, long p2, String p3, JoinPoint thisJoinPoint) { return null; }
}
