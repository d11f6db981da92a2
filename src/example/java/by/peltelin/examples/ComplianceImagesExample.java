/*
 * Builds a small in-memory logics module and runs the upload, remove-waste and remove-old
 * compliance actions against it, in that order. The scan files sit in a temporary images folder,
 * next to empty archive and waste folders. Global properties point the actions at the three
 * folders, and two batches carry the ids that begin the scan file names. The actions share the
 * module and one execution context. Afterwards the context's delayed actions and each folder's
 * listing are printed to show the results.
 */
package by.peltelin.examples;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import integration.tishas.RemoveOldCertificateFilesAction;
import integration.tishas.RemoveWasteCertificateFilesAction;
import integration.tishas.UploadComplianceImagesAction;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.NullValue;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.language.ScriptingLogicsModule;
import melnorio.server.language.property.LP;
import melnorio.server.logics.action.controller.context.ExecutionContext;
import melnorio.server.logics.classes.user.ConcreteCustomClass;
import melnorio.server.logics.property.classes.ClassPropertyInterface;

// The host's part for the three compliance-image actions: a store with two batches and their scans in temporary
// folders, then the actions in turn, with the folders' contents and the messages after each.
public class ComplianceImagesExample {

    public static void main(String[] args) throws Exception {
        Path root = Files.createTempDirectory("compliances");
        Path images = Files.createDirectory(root.resolve("images"));
        Path archive = Files.createDirectory(root.resolve("archive"));
        Path waste = Files.createDirectory(root.resolve("waste"));
        // Two names are a batch id plus .jpg, two add one digit after the id, and one puts words
        // before the id.
        for (String name : List.of("123456.jpg", "1234561.jpg", "654321.jpg", "6543211.jpg", "copy of 654321.jpg"))
            Files.writeString(images.resolve(name), "scan " + name);

        ScriptingLogicsModule LM = new ScriptingLogicsModule();
        ExecutionContext<ClassPropertyInterface> context = new ExecutionContext<>(LM);
        ConcreteCustomClass batchClass = LM.addConcreteClass("Batch");
        ConcreteCustomClass complianceClass = LM.addConcreteClass("Compliance");
        ConcreteCustomClass extraPageClass = LM.addConcreteClass("ExtraPageComplianceDetail");
        for (String name : List.of("id[Batch]", "nullQuantity[Batch]", "mainPathCompliance[Batch]", "mainPathCompliance6[Batch]",
                "dateMaxSkuLedger[Batch]", "compliance[Batch]", "file[Compliance]", "timeChanged[Compliance]",
                "file[ExtraPageComplianceDetail]", "timeChanged[ExtraPageComplianceDetail]"))
            LM.addProperty(name);
        // Kept as a handle so the lookup added next can read each page's compliance. That lookup
        // takes pages in the module's object order, keeps those whose compliance equals the second
        // key, skips n - 1 of them and returns the next one. So n = 2 yields the second matching
        // page, and NullValue comes back when fewer than n match.
        LP<?> pageCompliance = LM.addProperty("compliance[ExtraPageComplianceDetail]");
        // the n-th extra page of a compliance
        LM.addProperty("extraPageComplianceDetail[INTEGER,Compliance]", keys -> LM.getObjects().stream()
                .filter(page -> page.objectClass == extraPageClass && keys.get(1).getValue().equals(pageCompliance.property.read(List.of(page)).getValue()))
                .skip((Integer) keys.get(0).getValue() - 1).<ObjectValue>map(page -> page).findFirst().orElse(NullValue.instance));
        LM.addProperty("mainPathCompliances[]").change(new DataObject(images.toString()), context);
        LM.addProperty("mainPathArchiveCompliances[]").change(new DataObject(archive.toString()), context);
        LM.addProperty("mainPathWasteCompliances[]").change(new DataObject(waste.toString()), context);
        // The inactivity limit is 30 days; the batch dates set below are today and one year back,
        // on either side of it.
        LM.addProperty("daysInactiveCompliances[]").change(new DataObject(30), context);
        LM.addProperty("uploadComplianceImagesPath[]").change(new DataObject(images.toString()), context);

        // 123456 was on stock today, 654321 not for a year
        for (String id : List.of("123456", "654321")) {
            DataObject batch = LM.addObject(batchClass);
            LM.findProperty("id[Batch]").change(new DataObject(id), context, batch);
            LM.findProperty("nullQuantity[Batch]").change(new DataObject(true), context, batch);
            LM.findProperty("mainPathCompliance[Batch]").change(new DataObject(images + "/" + id), context, batch);
            // Both main-path properties of a batch point to the images folder joined with the
            // batch id.
            LM.findProperty("mainPathCompliance6[Batch]").change(new DataObject(images + "/" + id), context, batch);
            LM.findProperty("dateMaxSkuLedger[Batch]").change(new DataObject(id.equals("123456") ? LocalDate.now() : LocalDate.now().minusYears(1)), context, batch);
            // Each batch gets its own new Compliance object.
            LM.findProperty("compliance[Batch]").change(LM.addObject(complianceClass), context, batch);
        }

        new UploadComplianceImagesAction(LM).executeInternal(context);
        // No extra-page objects exist before the upload, so this count shows only the ones it
        // created, taken before the other two actions run.
        System.out.println("Uploaded: " + LM.getObjects().stream().filter(object -> object.objectClass == extraPageClass).count()
                + " extra pages; objects in the store: " + LM.getObjects());
        new RemoveWasteCertificateFilesAction(LM).executeInternal(context);
        new RemoveOldCertificateFilesAction(LM).executeInternal(context);

        context.getDelayedActions().forEach(System.out::println);
        for (Path folder : List.of(images, archive, waste))
            System.out.println(folder + ": " + Arrays.toString(folder.toFile().list()));
    }
}
