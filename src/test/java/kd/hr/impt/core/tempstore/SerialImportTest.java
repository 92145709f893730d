/*
 * Checks serial import, in which validated bills are held in a temporary store before being saved.
 * importWithOneBad imports three bills through the new template, the second of which refers to a
 * basedata number that does not match; the TempStoreEvents plugin appends each temp-store event to
 * the shared EVENTS list. Without sMPartInstore one failure keeps every bill out and an error
 * workbook is produced. With it, the two valid bills are saved, and their date, datetime and time
 * values are checked after the round trip. A last test checks that a date near 1970 survives
 * serial mode.
 */
package kd.hr.impt.core.tempstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.plugin.AfterDataTempStoreArgs;
import kd.hr.impt.common.plugin.BeforeTempStoreInstoreArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.TestWorkbooks;
import kd.hr.impt.example.ImportExample;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

/**
 * 串行模式：校验全部通过才入库，或 sMPartInstore 时只入库校验通过的单据
 */
public class SerialImportTest {

    /**
     * Static because the plugin is passed to the import by class name, so the test holds no
     * instance to ask; the copy-on-write list allows appends from import threads while the test
     * reads it. It is cleared before each import in importWithOneBad.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** 记录暂存事件的导入插件 */
    public static class TempStoreEvents implements HRImportPlugin {
        /**
         * The tests expect two of these calls when two of the three bills pass validation.
         */
        @Override
        public void afterDataTempStore(AfterDataTempStoreArgs args) {
            EVENTS.add("afterDataTempStore");
        }

        /**
         * Expected only when stored bills are about to be saved: never when one failure blocks the
         * whole import, once when part instore is on.
         */
        @Override
        public void beforeTempStoreInstore(BeforeTempStoreInstoreArgs args) {
            EVENTS.add("beforeTempStoreInstore");
        }
    }

    /**
     * Returns the first lc_importtest1 bill with this number, or null when none is stored.
     */
    static DynamicObject stored(String number) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("lc_importtest1", "",
                new QFilter[]{new QFilter("number", "=", number)});
        return objs.length == 0 ? null : objs[0];
    }

    /** 三张单据，第二张的基础资料 B99 不存在，校验不通过 */
    static DynamicObject importWithOneBad(String prefix, boolean partInstore) throws Exception {
        // Rows follow TestWorkbooks.LC1_FIELDS; bill 2 carries the unmatched B99 and null datetime
        // and time, and bill 3 leaves its entry columns null.
        File file = TestWorkbooks.write("lc_importtest1", "lc_importtest1", TestWorkbooks.LC1_FIELDS, 9, "entryentity", new Object[][]{
                {prefix + "1", "甲", "t1", 20, "2024-01-02", "2024-01-02 08:30:00", "08:30:15", "乙", "B02", "e1", 1},
                {prefix + "2", "乙", "t2", 30, "2024-02-03", null, null, "甲", "B99", "e2", 2},
                {prefix + "3", "丙", "t3", 40, "2024-12-31", "2024-12-31 00:00:01", "00:00:01", "丙", "B01", null, null}});
        Map<String, Object> extra = new HashMap<>();
        // The option is passed as the text "true" or "false", not as a boolean.
        extra.put("sMPartInstore", String.valueOf(partInstore));
        extra.put("importPlugin", TempStoreEvents.class.getName());
        EVENTS.clear();
        // Imports serially (concurrent false) with an empty value for the -1L argument's purpose
        // left to ImportExample.
        return ImportExample.importFile("lc_importtest1_new", file, false, -1L, extra);
    }

    @Test
    public void oneFailedBillStoresNothing() throws Exception {
        // Default serial behaviour: one invalid bill fails the import, so the result is FAIL,
        // sucamount is 0, and neither valid bill is stored.
        DynamicObject task = importWithOneBad("S6T2-", false);
        assertEquals("FINISHED", task.getString("status"));
        assertEquals("FAIL", task.getString("result"));
        assertEquals(0, task.getInt("sucamount"));
        assertNull(stored("S6T2-1"));
        assertNull(stored("S6T2-3"));
        assertEquals(2, EVENTS.stream().filter("afterDataTempStore"::equals).count());
        assertTrue(EVENTS.toString(), !EVENTS.contains("beforeTempStoreInstore"));
        // The error workbook is read back from the attachment file service at errdatafileurl. The
        // tests expect the validation-result heading in row index 5, column 0, and a message
        // naming B99 in the row below it.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(task.getString("errdatafileurl"));
             Workbook wb = WorkbookFactory.create(in)) {
            assertEquals("校验结果", wb.getSheetAt(0).getRow(5).getCell(0).getStringCellValue());
            assertTrue(wb.getSheetAt(0).getRow(6).getCell(0).getStringCellValue().contains("B99"));
        }
    }

    @Test
    public void partInstoreStoresTheGoodBills() throws Exception {
        // With part instore the result is still FAIL because one bill failed, but the two valid
        // bills are saved.
        DynamicObject task = importWithOneBad("S6T3-", true);
        assertEquals("FAIL", task.getString("result"));
        assertEquals(2, task.getInt("sucamount"));
        assertEquals(1, task.getInt("failamount"));
        assertTrue(task.getString("datavalidlog").contains("B99"));
        assertNull(stored("S6T3-2"));
        DynamicObject bill = stored("S6T3-1");
        assertNotNull(bill);
        // The time is stored as seconds since midnight: 08:30:15 gives 8×3600 + 30×60 + 15 =
        // 30615.
        assertEquals(30615, bill.getInt("timefield"));
        assertEquals("2024-01-02 08:30:00", String.format("%tF %<tT", bill.get("datetimefield")));
        // A date-only field comes back at midnight; %tF %<tT prints the date and then the time of
        // the same argument.
        assertEquals("2024-12-31 00:00:00", String.format("%tF %<tT", stored("S6T3-3").get("datefield")));
        // One event for the whole batch, not one per saved bill.
        assertEquals(1, EVENTS.stream().filter("beforeTempStoreInstore"::equals).count());
    }

    /** 暂存的JSON中1970年前后的日期是小整数，与并发模式入库同一日期 */
    @Test
    public void dateNear1970IsStoredAsInConcurrentMode() throws Exception {
        // A single valid bill dated 1970-01-05, imported serially; the stored date must be exactly
        // the one entered.
        File file = TestWorkbooks.write("lc_importtest1", "lc_importtest1", TestWorkbooks.LC1_FIELDS, 9, "entryentity", new Object[][]{
                {"S6T4-1", "甲", "t1", 20, "1970-01-05", null, null, "乙", "B02", "e1", 1}});
        DynamicObject task = ImportExample.importFile("lc_importtest1_new", file, false, -1L, new HashMap<>());
        assertEquals("SUCCESS", task.getString("result"));
        assertEquals("1970-01-05 00:00:00", String.format("%tF %<tT", stored("S6T4-1").get("datefield")));
    }
}
