/*
 * Moves the compliance images of batches that have gone inactive from their stored locations into
 * an archive directory, then tells the user how many moves succeeded or failed. It reads three
 * global settings and queries every batch that has an id, the null-quantity flag and both
 * compliance paths. For each batch judged inactive it tries up to 26 numbered image files. Each
 * file is renamed into the archive directory under its own name. Any settings name that cannot be
 * resolved surfaces as an unchecked exception.
 */
package integration.tishas;

import com.google.common.base.Throwables;

import java.io.File;
import java.sql.SQLException;
import java.time.LocalDate;

import melnorio.base.col.MapFact;
import melnorio.base.col.interfaces.immutable.ImMap;
import melnorio.base.col.interfaces.immutable.ImOrderMap;
import melnorio.base.col.interfaces.immutable.ImRevMap;
import melnorio.erp.integration.DefaultIntegrationAction;
import melnorio.interop.action.MessageClientAction;
import melnorio.server.data.expr.key.KeyExpr;
import melnorio.server.data.query.build.QueryBuilder;
import melnorio.server.data.sql.exception.SQLHandledException;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.language.ScriptingErrorLog;
import melnorio.server.language.ScriptingLogicsModule;
import melnorio.server.logics.action.controller.context.ExecutionContext;
import melnorio.server.logics.property.classes.ClassPropertyInterface;
import melnorio.server.physics.admin.log.ServerLoggers;

public class RemoveOldCertificateFilesAction extends DefaultIntegrationAction {
    public RemoveOldCertificateFilesAction(ScriptingLogicsModule LM) {
        super(LM);
    }

    @Override
    public void executeInternal(ExecutionContext<ClassPropertyInterface> context) throws SQLException, SQLHandledException {
        try {

            // Both directory settings must be set for any work to happen, but the images
            // themselves are found through per-batch paths; mainPathArchive is the only
            // destination.
            String mainPath = (String) findProperty("mainPathCompliances[]").read(context);
            String mainPathArchive = (String) findProperty("mainPathArchiveCompliances[]").read(context);
            Integer daysInactive = (Integer) findProperty("daysInactiveCompliances[]").read(context);

            // The cutoff is today minus daysInactive. With 30 days, a batch whose last ledger date
            // is more than 30 days before today counts as inactive. With no days setting the
            // cutoff is never consulted, because every batch is then inactive.
            LocalDate activeDate = LocalDate.now();
            if(daysInactive != null)
               activeDate = activeDate.minusDays(daysInactive);

            if(mainPath != null && mainPathArchive != null) {

                int countSuccess = 0;
                int countFailed = 0;

                //batch
                KeyExpr batchExpr = new KeyExpr("batch");
                ImRevMap<Object, KeyExpr> batchKeys = MapFact.singletonRev("batch", batchExpr);
                QueryBuilder<Object, Object> batchQuery = new QueryBuilder<>(batchKeys);
                batchQuery.addProperty("mainPathComplianceBatch", findProperty("mainPathCompliance[Batch]").getExpr(batchExpr));
                batchQuery.addProperty("mainPathCompliance6Batch", findProperty("mainPathCompliance6[Batch]").getExpr(batchExpr));
                batchQuery.addProperty("dateMaxSkuLedgerBatch", findProperty("dateMaxSkuLedger[Batch]").getExpr(batchExpr));
                // Only batches with an id, with nullQuantity set and with both compliance paths
                // present are returned, so both path values read in the loop come from set
                // properties.
                batchQuery.and(findProperty("id[Batch]").getExpr(batchExpr).getWhere());
                batchQuery.and(findProperty("nullQuantity[Batch]").getExpr(batchExpr).getWhere());
                batchQuery.and(findProperty("mainPathCompliance[Batch]").getExpr(batchExpr).getWhere());
                batchQuery.and(findProperty("mainPathCompliance6[Batch]").getExpr(batchExpr).getWhere());

                ImOrderMap<ImMap<Object, DataObject>, ImMap<Object, ObjectValue>> batchResult = batchQuery.executeClasses(context);

                for (int i = 0, size = batchResult.size(); i < size; i++) {

                    String mainPathComplianceBatch = trim((String) batchResult.getValue(i).get("mainPathComplianceBatch").getValue());
                    String mainPathCompliance6Batch = trim((String) batchResult.getValue(i).get("mainPathCompliance6Batch").getValue());

                    LocalDate dateMaxSkuLedgerBatch = (LocalDate) batchResult.getValue(i).get("dateMaxSkuLedgerBatch").getValue();
                    // A batch with no ledger date at all is inactive, while one dated exactly on
                    // the cutoff stays active, because compareTo must be strictly negative.
                    boolean inactive = daysInactive == null || (dateMaxSkuLedgerBatch == null || dateMaxSkuLedgerBatch.compareTo(activeDate) < 0);

                    if(inactive) {
                        // Index 0 maps to the bare path plus .jpg, and 1 to 25 append the number,
                        // giving path.jpg, path1.jpg through path25.jpg. Each index is checked on
                        // its own, so gaps in the numbering do not stop the scan.
                        for(int j = 0; j < 26; j++) {
                            File file = new File(mainPathComplianceBatch + (j == 0 ? "" : j) + ".jpg");
                            if(file.exists()) {
                                // Failed renames are counted and logged but never abort the loop;
                                // the moved file keeps its name inside the archive directory.
                                if (file.renameTo(new File(mainPathArchive + "/" + file.getName()))) {
                                    countSuccess++;
                                    ServerLoggers.systemLogger.info(String.format("%s successfully moved", file.getAbsolutePath()));
                                } else {
                                    countFailed++;
                                    ServerLoggers.systemLogger.info(String.format("%s can not be moved", file.getAbsolutePath()));
                                }
                            } else {
                                // The second path is tried only for an index whose file under the
                                // first path is missing, so at most one file per index is moved.
                                file = new File(mainPathCompliance6Batch + (j == 0 ? "" : j) + ".jpg");
                                if (file.exists()) {
                                    if (file.renameTo(new File(mainPathArchive + "/" + file.getName()))) {
                                        countSuccess++;
                                        ServerLoggers.systemLogger.info(String.format("%s successfully moved", file.getAbsolutePath()));
                                    } else {
                                        countFailed++;
                                        ServerLoggers.systemLogger.info(String.format("%s can not be moved", file.getAbsolutePath()));
                                    }
                                }
                            }
                        }
                    }
                }
                // The failure count is appended only when at least one move failed.
                String message = String.format("Успешно перенесено изображений: %s", countSuccess) + (countFailed > 0 ? String.format("\nНе удалось перенести изображений: %s", countFailed) : "");
                context.delayUserInteraction(new MessageClientAction(message, "Ошибка"));
            } else {
                context.delayUserInteraction(new MessageClientAction("Не задана директория изображений или директория для переноса изображений", "Ошибка"));
            }
        } catch (ScriptingErrorLog.SemanticErrorException e) {
            // Unresolved property names raise a checked scripting error, which is rethrown here as
            // an unchecked exception.
            throw Throwables.propagate(e);
        }
    }
}
