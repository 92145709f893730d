/*
 * Imports lc_importtest1 workbooks through ImportExample under template lc_importtest1_new and
 * reads saved bills back by number with stored, which returns null when none matches. One test
 * checks field values and entry rows of stored bills, another that a bill lacking a must-fill
 * number is rejected while the others are saved and the row error names its sheet, row and column.
 * The last test drives ImportTaskDispatcher directly with a task that fails and checks that its
 * single permit is returned.
 */
package kd.hr.impt.core.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.TestWorkbooks;
import kd.hr.impt.example.ImportExample;

import org.junit.Test;

/**
 * 并发模式新增导入：经 ImportTaskDispatcher 从上传的工作簿到入库
 */
public class ConcurrentImportTest {

    static DynamicObject stored(String number) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("lc_importtest1", "",
                new QFilter[]{new QFilter("number", "=", number)});
        // Only the first match is used; no match gives null.
        return objs.length == 0 ? null : objs[0];
    }

    static DynamicObject importRows(Object[][] data, boolean concurrent) throws Exception {
        File file = TestWorkbooks.write("lc_importtest1", "lc_importtest1", TestWorkbooks.LC1_FIELDS, 9, "entryentity", data);
        return ImportExample.importFile("lc_importtest1_new", file, concurrent, -1L, new HashMap<>());
    }

    @Test
    public void storesEveryBillWithItsValues() throws Exception {
        // The second row has no number, so it becomes the second entry row of C1-001; C1-003 has
        // no entry values; the file thus holds three bills.
        DynamicObject task = importRows(new Object[][]{
                {"C1-001", "甲一", "t1", 20, "2024-01-02", "2024-01-02 08:30:00", "08:30:15", "乙", "B02", "e1", 1},
                {null, null, null, null, null, null, null, null, null, "e2", 2},
                {"C1-002", "乙二", "t2", 30, "2024-02-03", null, null, "甲", "B01", "e3", 3},
                {"C1-003", "丙三", "t3", 40, null, null, null, "丙", "B01", null, null}}, true);
        assertEquals("FINISHED", task.getString("status"));
        assertEquals("SUCCESS", task.getString("result"));
        assertEquals(3, task.getInt("totalamount"));
        assertEquals(3, task.getInt("sucamount"));
        assertEquals(0, task.getInt("failamount"));

        DynamicObject bill = stored("C1-001");
        assertEquals("甲一", bill.getLocaleString("name").getLocaleValue_zh_CN());
        assertEquals("t1", bill.getString("textfield"));
        assertEquals(20, bill.getInt("age"));
        assertEquals("2", bill.getString("combofield"));
        assertEquals(102L, bill.getLong("simplebd.id"));
        assertEquals("基础二", bill.getString("simplebd.name"));
        // The time 08:30:15 is stored as seconds after midnight: 8 × 3600 + 30 × 60 + 15 = 30615.
        assertEquals(30615, bill.getInt("timefield"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals("e2", entries.get(1).getString("entrytext"));
        // Entry seq follows row order within the bill, so the row holding e2 gets 2.
        assertEquals(2, entries.get(1).getInt("seq"));
        assertEquals(1, stored("C1-002").getDynamicObjectCollection("entryentity").size());
        assertTrue(stored("C1-003") != null);
    }

    @Test
    public void billWithBlankMustFillFieldIsNotStored() throws Exception {
        // Rows use only the first four columns; the second row lacks its must-fill number, so it
        // stands as a bill of its own and fails.
        DynamicObject task = importRows(new Object[][]{
                {"C3-001", "甲", null, 1},
                {null, "缺编码", "t", 2},
                {"C3-003", "丙", null, 3}}, true);
        assertEquals("FINISHED", task.getString("status"));
        assertEquals("FAIL", task.getString("result"));
        assertEquals(3, task.getInt("totalamount"));
        assertEquals(2, task.getInt("sucamount"));
        assertEquals(1, task.getInt("failamount"));
        assertTrue(stored("C3-001") != null);
        assertNull(stored("缺编码"));
        String rowErrors = task.getString("datavalidlog");
        // The failing row is the second data row, index 7 on sheet 导入测试, reported as row "8",
        // column A (number), named 列number.
        assertTrue(rowErrors, rowErrors.contains("导入测试") && rowErrors.contains("\"8\"") && rowErrors.contains("第A列") && rowErrors.contains("列number"));
    }

    /** 初始化上下文和导入完成时都抛出异常的插件 */
    public static class FailingPlugin implements HRImportPlugin {
        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            throw new IllegalStateException("afterInitContext");
        }

        @Override
        public void afterImportComplete(AfterImportCompleteArgs args) {
            throw new IllegalStateException("afterImportComplete");
        }
    }

    @Test
    public void failedTaskGivesBackItsPermit() throws Exception {
        // One permit: if a failed task kept it, availablePermits would read 0 afterwards.
        ImportTaskDispatcher dispatcher = new ImportTaskDispatcher(1);
        Map<String, Object> params = new HashMap<>(16);
        params.put("isRecoveryTask", Boolean.FALSE);
        params.put("taskPkId", 0L);
        params.put("requestContext", RequestContext.get());
        // The file URL names a file that the test never creates and totalRow is 0, so the task
        // cannot read any data.
        params.put("fileUrl", "missing.xlsx");
        params.put("tplpkid", "1");
        params.put("formId", "lc_importtest1");
        params.put("fileSize", 0L);
        params.put("totalRow", 0);
        params.put("importPlugin", FailingPlugin.class.getName());
        // Waits at most 30 seconds; a task still running then makes get throw a TimeoutException.
        dispatcher.dispatch(params).get(30, TimeUnit.SECONDS);
        assertEquals(1, dispatcher.getChildThreadSemaphore().availablePermits());
    }
}
