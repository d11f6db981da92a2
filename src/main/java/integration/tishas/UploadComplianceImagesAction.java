/*
 * Loads compliance images from a shared folder into the database for every batch that has an id
 * and a compliance record. For each batch it looks for a main image named after the batch id. Only
 * if that image exists does it look for consecutively numbered extra pages, storing each file and
 * its modification time on the compliance or on an extra-page detail object. A file is reloaded
 * only when its modification time differs from the stored one, so repeated runs skip unchanged
 * images. All changes are applied together at the end.
 */
package integration.tishas;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import melnorio.base.col.interfaces.immutable.ImMap;
import melnorio.base.col.interfaces.immutable.ImOrderMap;
import melnorio.base.col.interfaces.immutable.ImRevMap;
import melnorio.base.file.FileData;
import melnorio.base.file.RawFileData;
import melnorio.erp.integration.DefaultIntegrationAction;
import melnorio.server.data.expr.key.KeyExpr;
import melnorio.server.data.query.build.QueryBuilder;
import melnorio.server.data.sql.exception.SQLHandledException;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.NullValue;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.language.ScriptingErrorLog;
import melnorio.server.language.ScriptingLogicsModule;
import melnorio.server.language.property.LP;
import melnorio.server.logics.action.controller.context.ExecutionContext;
import melnorio.server.logics.classes.ConcreteClass;
import melnorio.server.logics.classes.data.file.ImageClass;
import melnorio.server.logics.classes.data.time.DateTimeClass;
import melnorio.server.logics.classes.user.ConcreteCustomClass;
import melnorio.server.logics.property.classes.ClassPropertyInterface;
import melnorio.server.logics.property.oraction.PropertyInterface;
import melnorio.server.physics.dev.integration.internal.to.InternalAction;

public class UploadComplianceImagesAction extends InternalAction {

    public UploadComplianceImagesAction(ScriptingLogicsModule LM) {
        super(LM);
    }

    @Override
    public void executeInternal(ExecutionContext<ClassPropertyInterface> context) throws SQLHandledException {
        try {
            // An unset or empty path makes the action do nothing. Checked failures from the import
            // are rethrown as RuntimeException.
            String path = (String) findProperty("uploadComplianceImagesPath[]").read(context);
            if (path != null && !path.isEmpty()) {
                importBatchImages(context, path);
            }
        } catch (ScriptingErrorLog.SemanticErrorException | SQLException | IOException e) {
            throw new RuntimeException(e);
        }

    }

    private void importBatchImages(ExecutionContext<ClassPropertyInterface> context, String path) throws ScriptingErrorLog.SemanticErrorException, SQLException, IOException, SQLHandledException {

        // The class-membership property supplies the single query key, so only objects of class
        // Batch are iterated.
        LP<PropertyInterface> isBatch = (LP<PropertyInterface>) is(findClass("Batch"));
        ImRevMap<PropertyInterface, KeyExpr> batchKeys = isBatch.getMapKeys();
        KeyExpr batchKey = batchKeys.singleValue();

        QueryBuilder<PropertyInterface, Object> batchQuery = new QueryBuilder<>(batchKeys);
        batchQuery.addProperty("idBatch", findProperty("id[Batch]").getExpr(batchKey));
        batchQuery.and(isBatch.property.getExpr(batchKeys).getWhere());
        batchQuery.and(findProperty("id[Batch]").getExpr(batchKey).getWhere());
        batchQuery.and(findProperty("compliance[Batch]").getExpr(batchKey).getWhere());

        ImOrderMap<ImMap<PropertyInterface, DataObject>, ImMap<Object, ObjectValue>> batchResult = batchQuery.executeClasses(context);

        for (int i = 0, size = batchResult.size(); i < size; i++) {
            DataObject idBatchObject = (DataObject) batchResult.getValue(i).get("idBatch");
            DataObject batchObject = batchResult.getKey(i).singleValue();

            String idBatch = (String) idBatchObject.getValue();
            // The folder setting and the id are both trimmed and joined with a slash. For example,
            // folder /img and id 42 give /img/42, which becomes /img/42.jpg for the main page.
            String fullPath = idBatch != null && !idBatch.isEmpty() ? path.trim() + "/" + idBatch.trim() : null;

            if (fullPath != null) {
                File file = new File(fullPath + ".jpg");
                if (file.exists()) {
                    // Every row has a compliance because the query required one, so the casts of
                    // complianceObject to DataObject below hold.
                    ObjectValue complianceObject = findProperty("compliance[Batch]").readClasses(context, batchObject);
                    long lastModified = file.lastModified();
                    Timestamp timeChangedCompliance = DefaultIntegrationAction.localDateTimeToSqlTimestamp((LocalDateTime)findProperty("timeChanged[Compliance]").read(context, complianceObject));
                    // The stored time is compared in milliseconds with the file's last-modified
                    // time. A missing stored time or any difference triggers a reload that also
                    // stores the file time, so the next run sees them as equal.
                    if (timeChangedCompliance == null || timeChangedCompliance.getTime() != lastModified) {
                        findProperty("file[Compliance]").change(new DataObject(new FileData(new RawFileData(file), "jpg"), (ConcreteClass) ImageClass.get()), context, (DataObject) complianceObject);
                        findProperty("timeChanged[Compliance]").change(new DataObject(DefaultIntegrationAction.sqlTimestampToLocalDateTime(new Timestamp(lastModified)), DateTimeClass.instance), context, (DataObject) complianceObject);
                    }

                    // Extra pages start at 1 and stop at the first missing number. With 42.jpg,
                    // 421.jpg and 423.jpg present, only 421.jpg is loaded, because 422.jpg is
                    // absent.
                    int counter = 1;
                    while (new File(fullPath + counter + ".jpg").exists()) {
                        File fileExtraPage = new File(fullPath + counter + ".jpg");
                        long lastModifiedExtraPage = fileExtraPage.lastModified();

                        ObjectValue extraPageObject = findProperty("extraPageComplianceDetail[INTEGER,Compliance]").readClasses(context, new DataObject(counter), complianceObject);
                        // Page number and compliance identify an existing detail. When none
                        // exists, a new ExtraPageComplianceDetail is created, and its empty time
                        // then forces the upload below.
                        extraPageObject = extraPageObject instanceof NullValue ? context.addObject((ConcreteCustomClass) findClass("ExtraPageComplianceDetail")) : extraPageObject;

                        Timestamp timeChangedExtraPage = DefaultIntegrationAction.localDateTimeToSqlTimestamp((LocalDateTime)findProperty("timeChanged[ExtraPageComplianceDetail]").read(context, extraPageObject));
                        if (timeChangedExtraPage == null || timeChangedExtraPage.getTime() != lastModifiedExtraPage) {

                            findProperty("file[ExtraPageComplianceDetail]").change(new DataObject(new FileData(new RawFileData(fileExtraPage), "jpg"), (ConcreteClass) ImageClass.get(false, false)), context, (DataObject) extraPageObject);

                            // Linking the detail to its compliance here is what lets the lookup
                            // above find it again on the next run.
                            findProperty("compliance[ExtraPageComplianceDetail]").change(complianceObject, context, (DataObject) extraPageObject);
                            findProperty("timeChanged[ExtraPageComplianceDetail]").change(new DataObject(DefaultIntegrationAction.sqlTimestampToLocalDateTime(new Timestamp(lastModifiedExtraPage)), DateTimeClass.instance), context, (DataObject) extraPageObject);
                        }

                        counter++;
                    }
                }
            }
        }
        // Nothing is saved until this single apply after every batch is processed, so an exception
        // thrown earlier leaves none of the changes applied.
        context.apply();
    }
}
