/*
 * Sweeps the main image directory and moves every regular file whose name does not match an image
 * name expected for some batch into a waste directory. It first queries the ids of all batches
 * that have one, shortens each to its last six characters and builds a set of allowed file names.
 * It then lists the directory once and renames each unmatched file into the waste directory,
 * counting successes and failures for a message to the user. Both directory settings must be
 * present; otherwise only an error message is shown.
 */
package integration.tishas;

import com.google.common.base.Throwables;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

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

public class RemoveWasteCertificateFilesAction extends DefaultIntegrationAction {

    public RemoveWasteCertificateFilesAction(ScriptingLogicsModule LM) {
        super(LM);
    }

    @Override
    public void executeInternal(ExecutionContext<ClassPropertyInterface> context) throws SQLException, SQLHandledException {
        try {

            String mainPath = (String) findProperty("mainPathCompliances[]").read(context);
            String mainPathWaste = (String) findProperty("mainPathWasteCompliances[]").read(context);
            // Holds every acceptable file name. Matching is exact and case-sensitive on the bare
            // name, not the path.
            Set<String> batchSet = new HashSet<>();

            if (mainPath != null && mainPathWaste != null) {

                int countSuccess = 0;
                int countFailed = 0;

                //batch
                KeyExpr batchExpr = new KeyExpr("batch");
                ImRevMap<Object, KeyExpr> batchKeys = MapFact.singletonRev("batch", batchExpr);
                QueryBuilder<Object, Object> batchQuery = new QueryBuilder<>(batchKeys);
                batchQuery.addProperty("idBatch", findProperty("id[Batch]").getExpr(batchExpr));
                batchQuery.and(findProperty("id[Batch]").getExpr(batchExpr).getWhere());

                ImOrderMap<ImMap<Object, DataObject>, ImMap<Object, ObjectValue>> batchResult = batchQuery.executeClasses(context);

                for (int i = 0, size = batchResult.size(); i < size; i++) {

                    // For an id shortened to 123456, the set gets 123456.jpg plus 1234560.jpg
                    // through 12345625.jpg, since j starts at 0 here.
                    String idBatch = formatBatch((String) batchResult.getValue(i).get("idBatch").getValue());
                    batchSet.add(idBatch + ".jpg");

                    for (int j = 0; j < 26; j++) {
                        batchSet.add(idBatch + j + ".jpg");
                    }

                }

                // Subdirectories are left in place. When the directory is missing or cannot be
                // listed, nothing moves and no message is shown.
                File dir = new File(mainPath);

                if (dir.exists()) {
                    File[] listFiles = dir.listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            if (file.isFile()) {
                                // Any name not in the set is moved, including files with other
                                // extensions.
                                if (!batchSet.contains(file.getName())) {
                                    if (file.renameTo(new File(mainPathWaste + "/" + file.getName()))) {
                                        countSuccess++;
                                        ServerLoggers.systemLogger.info(String.format("%s successfully moved", file.getAbsolutePath()));
                                    } else {
                                        countFailed++;
                                        ServerLoggers.systemLogger.info(String.format("%s can not be moved", file.getAbsolutePath()));
                                    }
                                }
                            }
                        }
                        String message = String.format("Успешно перенесено изображений: %s", countSuccess) + (countFailed > 0 ? String.format("\nНе удалось перенести изображений: %s", countFailed) : "");
                        context.delayUserInteraction(new MessageClientAction(message, "Ошибка"));
                    }
                }
            } else {
                context.delayUserInteraction(new MessageClientAction("Не задана директория изображений или директория для переноса изображений", "Ошибка"));
            }
        } catch (ScriptingErrorLog.SemanticErrorException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Drops leading characters until at most six remain, so 12345678 becomes 345678. Shorter ids
     * and null pass through unchanged.
     */
    private String formatBatch(String idBatch) {

        if(idBatch == null) {
            return null;
        }

        while (idBatch.length() > 6) {
            idBatch = idBatch.substring(1);
        }

        return idBatch;
    }

}
