/*
 * Tests three compliance-image actions against an in-memory ScriptingLogicsModule and real files
 * in a JUnit temporary folder. declareProperties declares every property the actions read. Each
 * test then sets global paths and batch or compliance values through set, writes image files, and
 * calls executeInternal on the shared context. It checks which file names end up in each folder,
 * what the properties hold, and the messages the actions queued as delayed client actions.
 */
package integration.tishas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melnorio.base.file.FileData;
import melnorio.interop.action.MessageClientAction;
import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.NullValue;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.language.ScriptingLogicsModule;
import melnorio.server.language.property.LP;
import melnorio.server.logics.action.controller.context.ExecutionContext;
import melnorio.server.logics.classes.user.ConcreteCustomClass;
import melnorio.server.logics.property.classes.ClassPropertyInterface;

class ComplianceImageActionsTest {
    /**
     * Each action is expected to queue this text when a folder it needs is unset;
     * missingFoldersGiveTheMessage expects it twice across its three runs.
     */
    private static final String NOT_SET = "Не задана директория изображений или директория для переноса изображений";

    /**
     * JUnit gives each test a new empty directory, and folder() creates every test folder inside
     * it.
     */
    @TempDir
    Path dir;
    /**
     * Objects and property values live in this module, so LM.getObjects() counts everything a test
     * or action has added.
     */
    private final ScriptingLogicsModule LM = new ScriptingLogicsModule();
    /**
     * The actions queue their messages on this context, and assertMessages reads them back as
     * MessageClientAction entries.
     */
    private final ExecutionContext<ClassPropertyInterface> context = new ExecutionContext<>(LM);
    private ConcreteCustomClass batchClass, complianceClass, extraPageClass;

    @BeforeEach
    void declareProperties() {
        batchClass = LM.addConcreteClass("Batch");
        complianceClass = LM.addConcreteClass("Compliance");
        extraPageClass = LM.addConcreteClass("ExtraPageComplianceDetail");
        // Each name is a signature, name[parameter classes], and "[]" marks a global property;
        // reads give no value until set is called.
        for (String name : List.of("mainPathCompliances[]", "mainPathArchiveCompliances[]", "mainPathWasteCompliances[]",
                "daysInactiveCompliances[]", "uploadComplianceImagesPath[]", "id[Batch]", "nullQuantity[Batch]",
                "mainPathCompliance[Batch]", "mainPathCompliance6[Batch]", "dateMaxSkuLedger[Batch]", "compliance[Batch]",
                "file[Compliance]", "timeChanged[Compliance]", "file[ExtraPageComplianceDetail]",
                "timeChanged[ExtraPageComplianceDetail]"))
            LM.addProperty(name);
        // the n-th extra page of a compliance
        LP<?> pageCompliance = LM.addProperty("compliance[ExtraPageComplianceDetail]");
        // Computed property keyed by a 1-based page number and a compliance: it keeps extra pages
        // whose compliance equals the given one, in LM.getObjects() order, skips number minus one
        // and returns the next, or NullValue. Example: with pages P1 and P2 of compliance C, keys
        // (2, C) skip P1 and return P2.
        LM.addProperty("extraPageComplianceDetail[INTEGER,Compliance]", keys -> LM.getObjects().stream()
                .filter(page -> page.objectClass == extraPageClass && keys.get(1).getValue().equals(pageCompliance.property.read(List.of(page)).getValue()))
                .skip((Integer) keys.get(0).getValue() - 1).<ObjectValue>map(page -> page).findFirst().orElse(NullValue.instance));
    }

    @Test
    void oldImagesOfInactiveBatchesGoToTheArchive() throws Exception {
        Path images = folder("images"), archive = folder("archive");
        set("mainPathCompliances[]", images.toString());
        set("mainPathArchiveCompliances[]", archive.toString());
        set("daysInactiveCompliances[]", 30);
        // With daysInactiveCompliances[] at 30, a last ledger date 100 days back makes this batch
        // old enough to archive.
        oldBatch("0000123456", LocalDate.now().minusDays(100), true); // inactive: its own and its 6-digit images go
        oldBatch("0000222222", LocalDate.now(), true);                 // active
        // This batch has neither a ledger date nor nullQuantity, so its 6-digit image 3333331.jpg
        // is expected to stay.
        oldBatch("0000333333", null, false);                           // no nullQuantity
        files(images, "0000123456.jpg", "1234561.jpg", "0000222222.jpg", "3333331.jpg");

        new RemoveOldCertificateFilesAction(LM).executeInternal(context);

        // Only the inactive batch's files move, its 10-digit name and its 6-digit page, which
        // gives the count of 2 in the message.
        assertEquals(Set.of("0000123456.jpg", "1234561.jpg"), names(archive));
        assertEquals(Set.of("0000222222.jpg", "3333331.jpg"), names(images));
        assertMessages("Успешно перенесено изображений: 2");
    }

    @Test
    void filesOfNoBatchAreMovedOut() throws Exception {
        Path images = folder("images"), waste = folder("waste");
        set("mainPathCompliances[]", images.toString());
        set("mainPathWasteCompliances[]", waste.toString());
        set("id[Batch]", "0000123456", LM.addObject(batchClass));
        // A second batch with no id, which must not keep or move any file.
        LM.addObject(batchClass);
        // The assertions fix the boundary for id 0000123456: 123456 with no suffix, 0 or 25 stays,
        // 26 is moved, and so are the full 10-digit name and a name that matches no batch.
        files(images, "123456.jpg", "1234560.jpg", "12345625.jpg", "12345626.jpg", "0000123456.jpg", "stray.jpg");

        new RemoveWasteCertificateFilesAction(LM).executeInternal(context);

        assertEquals(Set.of("12345626.jpg", "0000123456.jpg", "stray.jpg"), names(waste));
        assertEquals(Set.of("123456.jpg", "1234560.jpg", "12345625.jpg"), names(images));
        assertMessages("Успешно перенесено изображений: 3");
    }

    @Test
    void imagesAreImportedOnceAndAgainWhenChanged() throws Exception {
        Path images = folder("images");
        set("uploadComplianceImagesPath[]", images.toString());
        // Only this batch has both an id and a compliance, so only its images 123456.jpg,
        // 1234561.jpg and 1234562.jpg have a place to go.
        DataObject compliance = LM.addObject(complianceClass), batch = LM.addObject(batchClass);
        set("id[Batch]", "123456", batch);
        set("compliance[Batch]", compliance, batch);
        set("id[Batch]", "654321", LM.addObject(batchClass)); // an image but no compliance
        set("compliance[Batch]", LM.addObject(complianceClass), LM.addObject(batchClass)); // no id
        files(images, "123456.jpg", "1234561.jpg", "1234562.jpg", "654321.jpg");

        UploadComplianceImagesAction upload = new UploadComplianceImagesAction(LM);
        upload.executeInternal(context);
        // A second run over unchanged files must add no objects, so images are imported once.
        int objects = LM.getObjects().size();
        upload.executeInternal(context);
        assertEquals(objects, LM.getObjects().size());
        assertImage(images.resolve("123456.jpg"), "[Compliance]", compliance);

        // New content and a fixed past modification time make this file differ from what was
        // stored, so the next run must overwrite the existing page rather than add one.
        Files.writeString(images.resolve("1234562.jpg"), "rescanned");
        images.resolve("1234562.jpg").toFile().setLastModified(1_600_000_000_000L);
        upload.executeInternal(context);
        assertEquals(objects, LM.getObjects().size());
        // Pages 1 and 2 correspond to 1234561.jpg and 1234562.jpg, the second now holding the
        // rescanned content.
        for (int page = 1; page <= 2; page++) {
            DataObject detail = (DataObject) LM.findProperty("extraPageComplianceDetail[INTEGER,Compliance]").readClasses(context, new DataObject(page), compliance);
            assertImage(images.resolve("123456" + page + ".jpg"), "[ExtraPageComplianceDetail]", detail);
        }
    }

    @Test
    void missingFoldersGiveTheMessage() throws Exception {
        set("mainPathCompliances[]", folder("images").toString());
        new RemoveOldCertificateFilesAction(LM).executeInternal(context);
        new RemoveWasteCertificateFilesAction(LM).executeInternal(context);
        new UploadComplianceImagesAction(LM).executeInternal(context);
        assertMessages(NOT_SET, NOT_SET);
    }

    /**
     * id.substring(4) drops the first four characters, so 0000123456 gives the 6-digit folder path
     * images/123456.
     */
    private void oldBatch(String id, LocalDate dateMaxSkuLedger, boolean nullQuantity) throws Exception {
        DataObject batch = LM.addObject(batchClass);
        set("id[Batch]", id, batch);
        set("mainPathCompliance[Batch]", dir.resolve("images/" + id).toString(), batch);
        set("mainPathCompliance6[Batch]", dir.resolve("images/" + id.substring(4)).toString(), batch);
        if (dateMaxSkuLedger != null)
            set("dateMaxSkuLedger[Batch]", dateMaxSkuLedger, batch);
        if (nullQuantity)
            set("nullQuantity[Batch]", true, batch);
    }

    /**
     * timeChanged must equal the file's modification time in milliseconds; Timestamp.valueOf reads
     * the LocalDateTime in the default time zone.
     */
    private void assertImage(Path file, String signature, DataObject object) throws Exception {
        FileData stored = (FileData) LM.findProperty("file" + signature).read(context, object);
        assertArrayEquals(Files.readAllBytes(file), stored.getRawFile().getBytes());
        LocalDateTime timeChanged = (LocalDateTime) LM.findProperty("timeChanged" + signature).read(context, object);
        assertEquals(file.toFile().lastModified(), Timestamp.valueOf(timeChanged).getTime());
    }

    /**
     * Compared as lists, so both the order and the number of messages matter.
     */
    private void assertMessages(String... messages) {
        assertEquals(List.of(messages), context.getDelayedActions().stream()
                .map(action -> ((MessageClientAction) action).message).collect(Collectors.toList()));
    }

    /**
     * ObjectValue arguments such as objects or NullValue pass through unchanged, and any other
     * value is wrapped in a DataObject.
     */
    private void set(String property, Object value, DataObject... keys) throws Exception {
        LM.findProperty(property).change(value instanceof ObjectValue ? (ObjectValue) value : new DataObject(value), context, keys);
    }

    private Path folder(String name) throws Exception {
        // createDirectory throws if the folder exists, so each test makes each folder once.
        return Files.createDirectory(dir.resolve(name));
    }

    private static void files(Path folder, String... names) throws Exception {
        for (String name : names)
            Files.writeString(folder.resolve(name), "scan of " + name);
    }

    private static Set<String> names(Path folder) {
        // Lists only the folder's direct entries, by name.
        return Arrays.stream(folder.toFile().listFiles()).map(File::getName).collect(Collectors.toSet());
    }
}
