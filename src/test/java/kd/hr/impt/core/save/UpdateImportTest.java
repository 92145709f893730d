/*
 * Exercises the update, update-and-new and delete import templates against lc_importtest1 bills
 * that each test first stores through the new template. A test calls create to store two bills
 * and, where an entry row must be matched, reads its id with entryId. It then writes a workbook
 * and imports it through run, checks the task counters with assertCounts, and reads the stored
 * bills back with stored. Bill numbers differ per test and per mode, so bills left by one test or
 * pass do not collide with those of another.
 */
package kd.hr.impt.core.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.core.TestWorkbooks;
import kd.hr.impt.example.ImportExample;

import org.junit.Test;

/**
 * 更新、更新并新增、删除导入：先以新增模板建数据，再按编码匹配系统中的数据
 */
public class UpdateImportTest {

    /**
     * Columns for the update workbooks: the entryentity.id column names the existing entry row a
     * workbook row changes, and a row whose id is null is added as a new entry row.
     */
    private static final String[] FIELDS = {"number", "name.zh_CN", "entryentity.id", "entrytext", "entryint"};

    /**
     * Returns the first lc_importtest1 bill with this number, or null when none is stored, so
     * tests can assert both presence and absence.
     */
    private static DynamicObject stored(String number) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("lc_importtest1", "",
                new QFilter[]{new QFilter("number", "=", number)});
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Builds a workbook for lc_importtest1 from the given columns and rows and imports it with the
     * named template. The concurrent flag picks the import mode, and the returned object is the
     * import task whose status, counters and logs the tests read.
     */
    private static DynamicObject run(String tpl, String[] fields, Object[][] data, boolean concurrent) throws Exception {
        File file = TestWorkbooks.write("lc_importtest1", "lc_importtest1", fields, 2, "entryentity", data);
        return ImportExample.importFile(tpl, file, concurrent, -1L, new HashMap<>());
    }

    /** 以新增模板建两张单据：a 带分录 e1、e2，b 带分录 e3 */
    private static void create(String a, String b) throws Exception {
        // A row with a null number and name continues the bill above it, so these three rows give
        // bill a with entry rows e1 and e2 and bill b with e3. That makes two bills, hence
        // sucamount 2; creation always runs concurrently, whatever mode the caller tests later.
        DynamicObject task = run("lc_importtest1_new", new String[]{"number", "name.zh_CN", "entrytext", "entryint"},
                new Object[][]{{a, "甲", "e1", 1}, {null, null, "e2", 2}, {b, "乙", "e3", 3}}, true);
        assertEquals(2, task.getInt("sucamount"));
    }

    /**
     * Returns an entry row's primary key as a string, the form the entryentity.id column takes in
     * the workbook; it throws if the bill is not stored or the row index is out of range.
     */
    private static String entryId(String number, int row) {
        return String.valueOf(stored(number).getDynamicObjectCollection("entryentity").get(row).getPkValue());
    }

    /**
     * The counters count bills, not workbook rows: in the update test, three rows spanning two
     * bills give a total of 2.
     */
    private static void assertCounts(DynamicObject task, int total, int success, int fail) {
        assertEquals("FINISHED", task.getString("status"));
        assertEquals(total, task.getInt("totalamount"));
        assertEquals(success, task.getInt("sucamount"));
        assertEquals(fail, task.getInt("failamount"));
    }

    @Test
    public void updateChangesNameAndEntryRowByIdAndAddsRow() throws Exception {
        // Runs the same scenario once concurrently and once serially, with separate bill numbers
        // for each pass because stored bills are never deleted.
        for (boolean concurrent : new boolean[]{true, false}) {
            String a = concurrent ? "UP1-A" : "UP2-A";
            String b = concurrent ? "UP1-B" : "UP2-B";
            create(a, b);
            // The ids are read before the update so the test can show that rows matched by id keep
            // their primary key.
            String e1 = entryId(a, 0);
            String e2 = entryId(a, 1);
            // The e1 row is matched by its id and changed, while the second row has no id and adds
            // e新. The e2 row is not listed and must survive unchanged, so bill a should end with
            // rows e1, e2 and e新 in that order.
            DynamicObject task = run("lc_importtest1_update", FIELDS, new Object[][]{
                    {a, "甲改", e1, "e1改", 11}, {null, null, null, "e新", 5},
                    {b, "乙改", entryId(b, 0), "e3改", 33}}, concurrent);
            assertCounts(task, 2, 2, 0);
            DynamicObject bill = stored(a);
            assertEquals("甲改", bill.getLocaleString("name").getLocaleValue_zh_CN());
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            // 3 = the two created rows plus the appended one; an entry row missing from the
            // workbook is kept, not removed.
            assertEquals(3, rows.size());
            assertEquals(e1, String.valueOf(rows.get(0).getPkValue()));
            assertEquals("e1改", rows.get(0).getString("entrytext"));
            assertEquals(11, rows.get(0).getInt("entryint"));
            assertEquals(e2, String.valueOf(rows.get(1).getPkValue()));
            assertEquals("e2", rows.get(1).getString("entrytext"));
            assertEquals("e新", rows.get(2).getString("entrytext"));
            assertEquals("乙改", stored(b).getLocaleString("name").getLocaleValue_zh_CN());
            assertEquals("e3改", stored(b).getDynamicObjectCollection("entryentity").get(0).getString("entrytext"));
        }
    }

    @Test
    public void updateOfUnknownNumberFailsWithNoMatchMessage() throws Exception {
        create("UPN-A", "UPN-B");
        // UPN-X is not stored, so its bill fails while UPN-A is still updated: 2 total, 1 success,
        // 1 fail. The short rows leave the entry columns empty.
        DynamicObject task = run("lc_importtest1_update", FIELDS, new Object[][]{
                {"UPN-X", "无"}, {"UPN-A", "甲改"}}, true);
        assertCounts(task, 2, 1, 1);
        // The update template must not create a bill for a number it could not match.
        assertNull(stored("UPN-X"));
        assertEquals("甲改", stored("UPN-A").getLocaleString("name").getLocaleValue_zh_CN());
        // Passing the log as the assertion message prints the row errors when the check fails.
        String rowErrors = task.getString("datavalidlog");
        assertTrue(rowErrors, rowErrors.contains("未匹配到数据，无法更新"));
    }

    @Test
    public void updateAndNewUpdatesOneAndCreatesOne() throws Exception {
        create("UAN-A", "UAN-B");
        // Under update-and-new, UAN-A exists and gains a third entry row, while UAN-C does not
        // exist and is created with one row; this run is serial.
        DynamicObject task = run("lc_importtest1_updateandnew", FIELDS, new Object[][]{
                {"UAN-A", "甲改", null, "e新", 4}, {"UAN-C", "丙", null, "c1", 1}}, false);
        assertCounts(task, 2, 2, 0);
        assertEquals("甲改", stored("UAN-A").getLocaleString("name").getLocaleValue_zh_CN());
        assertEquals(3, stored("UAN-A").getDynamicObjectCollection("entryentity").size());
        assertEquals("丙", stored("UAN-C").getLocaleString("name").getLocaleValue_zh_CN());
        assertEquals(1, stored("UAN-C").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void deleteRemovesMatchedAndFailsUnknown() throws Exception {
        create("DEL-A", "DEL-B");
        // Only the number matters for delete: DEL-A and DEL-B are removed, and DEL-X matches
        // nothing and fails, giving 3 total, 2 success, 1 fail.
        DynamicObject task = run("lc_importtest1_delete", new String[]{"number", "name.zh_CN"},
                new Object[][]{{"DEL-A"}, {"DEL-X"}, {"DEL-B"}}, true);
        assertCounts(task, 3, 2, 1);
        assertNull(stored("DEL-A"));
        assertNull(stored("DEL-B"));
        assertTrue(task.getString("datavalidlog").contains("未匹配到数据，无法删除"));
    }
}
