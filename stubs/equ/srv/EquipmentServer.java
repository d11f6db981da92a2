// Stands in for the platform's equipment server (equ.srv): only the woven _aroundBodyN statics its AspectJ closures call, with plain bodies.
package equ.srv;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import equ.api.RequestExchange;

import org.aspectj.lang.JoinPoint;

public class EquipmentServer {

    /**
     * In this class the body ignores its arguments and returns a fixed 0. In an AspectJ-woven
     * class, such a body holds the advised method's own code.
     */
    static int getEquApiVersion_aroundBody0(EquipmentServer ajc$this, JoinPoint thisJoinPoint) { return 0; }
    static int getEquApiVersion_aroundBody2(EquipmentServer ajc$this, JoinPoint thisJoinPoint) { return 0; }
    /**
     * Each Object-returning body here returns null, and each void one does nothing, whatever its
     * arguments. AspectJ closures calling them get no result or effect from the advised code.
     */
    static Object sendCashierTimeList_aroundBody8(EquipmentServer ajc$this, List<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object sendCashierTimeList_aroundBody10(EquipmentServer ajc$this, List<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object sendCashierTimeList_aroundBody12(EquipmentServer ajc$this, List<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object sendCashierTimeList_aroundBody14(EquipmentServer ajc$this, List<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object readDiscountCardList_aroundBody24(EquipmentServer ajc$this, RequestExchange p1, JoinPoint thisJoinPoint) { return null; }
    static Object readDiscountCardList_aroundBody26(EquipmentServer ajc$this, RequestExchange p1, JoinPoint thisJoinPoint) { return null; }
    static Object readDiscountCardList_aroundBody28(EquipmentServer ajc$this, RequestExchange p1, JoinPoint thisJoinPoint) { return null; }
    static Object readDiscountCardList_aroundBody30(EquipmentServer ajc$this, RequestExchange p1, JoinPoint thisJoinPoint) { return null; }
    static void errorDeleteBarcodeReport_aroundBody72(EquipmentServer ajc$this, Integer p1, Exception p2, JoinPoint thisJoinPoint) { }
    static void errorDeleteBarcodeReport_aroundBody74(EquipmentServer ajc$this, Integer p1, Exception p2, JoinPoint thisJoinPoint) { }
    static void errorDeleteBarcodeReport_aroundBody76(EquipmentServer ajc$this, Integer p1, Exception p2, JoinPoint thisJoinPoint) { }
    static void errorDeleteBarcodeReport_aroundBody78(EquipmentServer ajc$this, Integer p1, Exception p2, JoinPoint thisJoinPoint) { }
    static void finishDeleteBarcode_aroundBody80(EquipmentServer ajc$this, Integer p1, boolean p2, JoinPoint thisJoinPoint) { }
    static void finishDeleteBarcode_aroundBody82(EquipmentServer ajc$this, Integer p1, boolean p2, JoinPoint thisJoinPoint) { }
    static void finishDeleteBarcode_aroundBody84(EquipmentServer ajc$this, Integer p1, boolean p2, JoinPoint thisJoinPoint) { }
    static void finishDeleteBarcode_aroundBody86(EquipmentServer ajc$this, Integer p1, boolean p2, JoinPoint thisJoinPoint) { }
    static void succeedDeleteBarcode_aroundBody88(EquipmentServer ajc$this, Integer p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void succeedDeleteBarcode_aroundBody90(EquipmentServer ajc$this, Integer p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void succeedDeleteBarcode_aroundBody92(EquipmentServer ajc$this, Integer p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void succeedDeleteBarcode_aroundBody94(EquipmentServer ajc$this, Integer p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void errorStopListReport_aroundBody96(EquipmentServer ajc$this, String p1, Exception p2, JoinPoint thisJoinPoint) { }
    static void errorStopListReport_aroundBody98(EquipmentServer ajc$this, String p1, Exception p2, JoinPoint thisJoinPoint) { }
    static void errorStopListReport_aroundBody100(EquipmentServer ajc$this, String p1, Exception p2, JoinPoint thisJoinPoint) { }
    static void errorStopListReport_aroundBody102(EquipmentServer ajc$this, String p1, Exception p2, JoinPoint thisJoinPoint) { }
    static void succeedStopList_aroundBody104(EquipmentServer ajc$this, String p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void succeedStopList_aroundBody106(EquipmentServer ajc$this, String p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void succeedStopList_aroundBody108(EquipmentServer ajc$this, String p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void succeedStopList_aroundBody110(EquipmentServer ajc$this, String p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static Object readTerminalOrderList_aroundBody112(EquipmentServer ajc$this, RequestExchange p1, JoinPoint thisJoinPoint) { return null; }
    static Object readTerminalOrderList_aroundBody114(EquipmentServer ajc$this, RequestExchange p1, JoinPoint thisJoinPoint) { return null; }
    static Object readTerminalOrderList_aroundBody116(EquipmentServer ajc$this, RequestExchange p1, JoinPoint thisJoinPoint) { return null; }
    static Object readTerminalOrderList_aroundBody118(EquipmentServer ajc$this, RequestExchange p1, JoinPoint thisJoinPoint) { return null; }
    static Object readRequestExchange_aroundBody120(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object readRequestExchange_aroundBody122(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object readRequestExchange_aroundBody124(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object readRequestExchange_aroundBody126(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static void finishRequestExchange_aroundBody128(EquipmentServer ajc$this, String p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void finishRequestExchange_aroundBody130(EquipmentServer ajc$this, String p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void finishRequestExchange_aroundBody132(EquipmentServer ajc$this, String p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void finishRequestExchange_aroundBody134(EquipmentServer ajc$this, String p1, Set<?> p2, JoinPoint thisJoinPoint) { }
    static void errorRequestExchange_aroundBody136(EquipmentServer ajc$this, Map<?, ?> p1, JoinPoint thisJoinPoint) { }
    static void errorRequestExchange_aroundBody138(EquipmentServer ajc$this, Map<?, ?> p1, JoinPoint thisJoinPoint) { }
    static void errorRequestExchange_aroundBody140(EquipmentServer ajc$this, Map<?, ?> p1, JoinPoint thisJoinPoint) { }
    static void errorRequestExchange_aroundBody142(EquipmentServer ajc$this, Map<?, ?> p1, JoinPoint thisJoinPoint) { }
    static void errorRequestExchange_aroundBody144(EquipmentServer ajc$this, Long p1, Throwable p2, JoinPoint thisJoinPoint) { }
    static void errorRequestExchange_aroundBody146(EquipmentServer ajc$this, Long p1, Throwable p2, JoinPoint thisJoinPoint) { }
    static void errorRequestExchange_aroundBody148(EquipmentServer ajc$this, Long p1, Throwable p2, JoinPoint thisJoinPoint) { }
    static void errorRequestExchange_aroundBody150(EquipmentServer ajc$this, Long p1, Throwable p2, JoinPoint thisJoinPoint) { }
    static Object readZReportSumMap_aroundBody152(EquipmentServer ajc$this, Set<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object readZReportSumMap_aroundBody154(EquipmentServer ajc$this, Set<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object readZReportSumMap_aroundBody156(EquipmentServer ajc$this, Set<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object readZReportSumMap_aroundBody158(EquipmentServer ajc$this, Set<?> p1, JoinPoint thisJoinPoint) { return null; }
    static void succeedExtraCheckZReport_aroundBody160(EquipmentServer ajc$this, Set<?> p1, JoinPoint thisJoinPoint) { }
    static void succeedExtraCheckZReport_aroundBody162(EquipmentServer ajc$this, Set<?> p1, JoinPoint thisJoinPoint) { }
    static void succeedExtraCheckZReport_aroundBody164(EquipmentServer ajc$this, Set<?> p1, JoinPoint thisJoinPoint) { }
    static void succeedExtraCheckZReport_aroundBody166(EquipmentServer ajc$this, Set<?> p1, JoinPoint thisJoinPoint) { }
    static Object readCashRegisterInfo_aroundBody168(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object sendCashDocumentInfo_aroundBody242(EquipmentServer ajc$this, List<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object sendCashDocumentInfo_aroundBody244(EquipmentServer ajc$this, List<?> p1, JoinPoint thisJoinPoint) { return null; }
    static Object sendCashDocumentInfo_aroundBody246(EquipmentServer ajc$this, List<?> p1, JoinPoint thisJoinPoint) { return null; }
    static void clearedMachineryTransaction_aroundBody248(EquipmentServer ajc$this, Long p1, List<?> p2, JoinPoint thisJoinPoint) { }
    static void clearedMachineryTransaction_aroundBody250(EquipmentServer ajc$this, Long p1, List<?> p2, JoinPoint thisJoinPoint) { }
    static void clearedMachineryTransaction_aroundBody252(EquipmentServer ajc$this, Long p1, List<?> p2, JoinPoint thisJoinPoint) { }
    static void clearedMachineryTransaction_aroundBody254(EquipmentServer ajc$this, Long p1, List<?> p2, JoinPoint thisJoinPoint) { }
    static void errorTransactionReport_aroundBody256(EquipmentServer ajc$this, Long p1, Throwable p2, JoinPoint thisJoinPoint) { }
    static void errorTransactionReport_aroundBody258(EquipmentServer ajc$this, Long p1, Throwable p2, JoinPoint thisJoinPoint) { }
    static void errorTransactionReport_aroundBody260(EquipmentServer ajc$this, Long p1, Throwable p2, JoinPoint thisJoinPoint) { }
    static void errorTransactionReport_aroundBody262(EquipmentServer ajc$this, Long p1, Throwable p2, JoinPoint thisJoinPoint) { }
    static void errorEquipmentServerReport_aroundBody264(EquipmentServer ajc$this, String p1, Throwable p2, String p3, JoinPoint thisJoinPoint) { }
    static void errorEquipmentServerReport_aroundBody266(EquipmentServer ajc$this, String p1, Throwable p2, String p3, JoinPoint thisJoinPoint) { }
    static void errorEquipmentServerReport_aroundBody268(EquipmentServer ajc$this, String p1, Throwable p2, String p3, JoinPoint thisJoinPoint) { }
    static void errorEquipmentServerReport_aroundBody270(EquipmentServer ajc$this, String p1, Throwable p2, String p3, JoinPoint thisJoinPoint) { }
    static Object getProcessMonitorTaskJSON_aroundBody272(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object getProcessMonitorTaskJSON_aroundBody274(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object getProcessMonitorTaskJSON_aroundBody276(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object getProcessMonitorTaskJSON_aroundBody278(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static void finishProcessMonitorTask_aroundBody280(EquipmentServer ajc$this, String p1, String p2, JoinPoint thisJoinPoint) { }
    static void finishProcessMonitorTask_aroundBody282(EquipmentServer ajc$this, String p1, String p2, JoinPoint thisJoinPoint) { }
    static void finishProcessMonitorTask_aroundBody284(EquipmentServer ajc$this, String p1, String p2, JoinPoint thisJoinPoint) { }
    static void finishProcessMonitorTask_aroundBody286(EquipmentServer ajc$this, String p1, String p2, JoinPoint thisJoinPoint) { }
    static Object sendSucceededSoftCheckInfo_aroundBody288(EquipmentServer ajc$this, String p1, Map<?, ?> p2,
            JoinPoint thisJoinPoint) { return null; }
    static Object sendSucceededSoftCheckInfo_aroundBody290(EquipmentServer ajc$this, String p1, Map<?, ?> p2,
            JoinPoint thisJoinPoint) { return null; }
    static Object sendSucceededSoftCheckInfo_aroundBody292(EquipmentServer ajc$this, String p1, Map<?, ?> p2,
            JoinPoint thisJoinPoint) { return null; }
    static Object sendSucceededSoftCheckInfo_aroundBody294(EquipmentServer ajc$this, String p1, Map<?, ?> p2,
            JoinPoint thisJoinPoint) { return null; }
    static Object readTransactionInfo_aroundBody296(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object readTransactionInfo_aroundBody298(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object readTransactionInfo_aroundBody300(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object readTransactionInfo_aroundBody302(EquipmentServer ajc$this, String p1, JoinPoint thisJoinPoint) { return null; }
    static Object readRequestZReportSumMap_aroundBody304(EquipmentServer ajc$this, String p1, LocalDate p2, LocalDate p3,
            JoinPoint thisJoinPoint) { return null; }
    static Object readRequestZReportSumMap_aroundBody306(EquipmentServer ajc$this, String p1, LocalDate p2, LocalDate p3,
            JoinPoint thisJoinPoint) { return null; }
    static Object readRequestZReportSumMap_aroundBody308(EquipmentServer ajc$this, String p1, LocalDate p2, LocalDate p3,
            JoinPoint thisJoinPoint) { return null; }
}
