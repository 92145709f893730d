/*
 * Tests the error-report workbooks produced when an import has failed bills. importRows writes an
 * lc_importtest1 workbook, reopens it to merge part of the description row and to make the column
 * name row bold with a solid fill, saves it again and imports it under the given template. open
 * downloads a report URL and returns its first sheet, and text reads a cell as displayed, giving
 * an empty string for an absent row or cell. The tests check which rows each report holds, that
 * the original columns move right by one behind the result column, and that merges and styles
 * carry over.
 */
package kd.hr.impt.core.end;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.core.TestWorkbooks;
import kd.hr.impt.example.ImportExample;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * 有失败单据时的报告：错误数据文件只含失败单据的行，全部数据文件含每一行，首列为导入结果
 */
public class ReportTest {

    private static final DataFormatter FORMAT = new DataFormatter();

    /**
     * Only tpl varies; the workbook itself is always tagged with template code and entity
     * lc_importtest1, entry block from column 9.
     */
    private static DynamicObject importRows(String tpl, Object[][] data) throws Exception {
        File file = TestWorkbooks.write("lc_importtest1", "lc_importtest1", TestWorkbooks.LC1_FIELDS, 9, "entryentity", data);
        // 说明行合并单元格、列名行加粗填充，检查报告是否带上
        try (InputStream in = new FileInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // The merge covers the description row (index 3), columns A to D; after the report
            // shifts columns right it should read B4:E4.
            sheet.addMergedRegion(new CellRangeAddress(3, 3, 0, 3));
            CellStyle style = book.createCellStyle();
            Font font = book.createFont();
            font.setBold(true);
            style.setFont(font);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // forEach visits only existing cells, i.e. the one name cell per field that
            // TestWorkbooks.write created.
            sheet.getRow(5).forEach(cell -> cell.setCellStyle(style));
            try (OutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
        }
        // Imported in concurrent mode with -1L as the stop delay, the value the other tests use
        // when the import is not stopped.
        return ImportExample.importFile(tpl, file, true, -1L, new HashMap<>());
    }

    private static Sheet open(String url) throws Exception {
        try (InputStream in = new FileInputStream(ImportFileUtil.downloadFile(url))) {
            // The whole workbook is parsed into memory before the input stream closes, so the
            // returned sheet stays readable.
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static String text(Sheet sheet, int row, int col) {
        Row r = sheet.getRow(row);
        // DataFormatter returns the displayed text, so a numeric cell holding 4 reads as "4", not
        // "4.0".
        return r == null || r.getCell(col) == null ? "" : FORMAT.formatCellValue(r.getCell(col));
    }

    @Test
    public void failedBillsComeBackInErrorAndFullDataWorkbooks() throws Exception {
        // Each row has its own number, so each is a separate bill: the first is valid, the second
        // names unknown base data B99, the third has no number; hence one success and two
        // failures.
        DynamicObject task = importRows("lc_importtest1_new", new Object[][]{
                {"R1-001", "好", "t1", 20, null, null, null, "甲", "B01", "e1", 1},
                {"R1-002", "坏基础资料", "t2", 21, null, null, null, "乙", "B99", "e2", 2},
                {null, "缺编码", "t3", 22, null, null, null, "丙", "B01", "e3", 3}});
        assertEquals(1, task.getInt("sucamount"));
        assertEquals(2, task.getInt("failamount"));
        String errUrl = task.getString("errdatafileurl");
        String allUrl = task.getString("alldatafileurl");
        assertTrue(errUrl, errUrl.matches(".*/导入失败_impt\\d+_\\d{4}\\.xlsx"));
        // The same two URLs must also be recorded in the task's "urls" entry of the hies cache,
        // keyed by the task id.
        Map<?, ?> urls = HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(String.valueOf(task.getPkValue()),
                ImportCacheKeyType.IMPORT, "urls"), Map.class);
        assertEquals(errUrl, urls.get("errorFileForErrorData"));
        assertEquals(allUrl, urls.get("errorFileForAllData"));

        Sheet err = open(errUrl);
        // 表头行原样保留，右移一列；列名行首列为导入结果
        assertEquals("lc_importtest1", text(err, 0, 1));
        assertEquals("number", text(err, 4, 1));
        assertEquals("导入结果", text(err, 5, 0));
        assertEquals("R1-002", text(err, 6, 1));
        assertTrue(text(err, 6, 0), text(err, 6, 0).contains("“B99”未在系统中匹配到"));
        assertEquals("缺编码", text(err, 7, 2));
        assertTrue(text(err, 7, 0), text(err, 7, 0).contains("必录字段“列number”无数据"));
        // Only the two failed bills reach the error file, so nothing follows its rows 6 and 7.
        assertNull(err.getRow(8));

        Sheet all = open(allUrl);
        assertEquals("导入结果", text(all, 5, 0));
        assertEquals("成功", text(all, 6, 0));
        assertEquals("R1-001", text(all, 6, 1));
        assertEquals("e1", text(all, 6, 10));
        // The full-data file puts the same message in column A as the error file, row for row,
        // with the successful bill first.
        assertEquals(text(err, 6, 0), text(all, 7, 0));
        assertEquals("R1-002", text(all, 7, 1));
        assertEquals(text(err, 7, 0), text(all, 8, 0));
        assertNull(all.getRow(9));
        for (Sheet sheet : new Sheet[]{err, all}) {
            // The merge appears as B4:E4 and the name cell in column B keeps its bold font and
            // solid fill in both files.
            assertEquals("B4:E4", sheet.getMergedRegion(0).formatAsString());
            XSSFCellStyle style = (XSSFCellStyle) sheet.getRow(5).getCell(1).getCellStyle();
            assertTrue(style.getFont().getBold() && style.getFillPattern() == FillPatternType.SOLID_FOREGROUND);
        }
    }

    @Test
    public void multiRowFailedBillStaysTogetherWithFailedMarkOnItsFirstRow() throws Exception {
        // 模板中分录文本必录：第三行（分录行）缺分录文本，错误信息在该行
        DynamicObject task = importRows("lc_importtest1_entrymust", new Object[][]{
                {"R3-001", "好", "t1", 20, null, null, null, "甲", "B01", "e1", 1},
                {"R3-002", "多行", "t2", 21, null, null, null, "乙", "B01", "e2", 2},
                {null, null, null, null, null, null, null, null, null, "e3", 3},
                {null, null, null, null, null, null, null, null, null, null, 4},
                {"R3-003", "好三", "t3", 22, null, null, null, "丙", "B02", "e5", 5}});
        assertEquals(2, task.getInt("sucamount"));
        assertEquals(1, task.getInt("failamount"));

        Sheet err = open(task.getString("errdatafileurl"));
        // The failed bill keeps its three rows together: the first row is marked 失败, the middle
        // row is blank, and the offending row carries the message.
        assertEquals("失败", text(err, 6, 0));
        assertEquals("R3-002", text(err, 6, 1));
        assertEquals("", text(err, 7, 0));
        assertEquals("e3", text(err, 7, 10));
        assertTrue(text(err, 8, 0), text(err, 8, 0).contains("必录字段“列entrytext”无数据"));
        // entryint moves from column 10 to 11 after the shift and reads "4" through DataFormatter.
        assertEquals("4", text(err, 8, 11));
        assertNull(err.getRow(9));

        Sheet all = open(task.getString("alldatafileurl"));
        assertEquals("成功", text(all, 6, 0));
        assertEquals("失败", text(all, 7, 0));
        assertEquals("", text(all, 8, 0));
        assertEquals(text(err, 8, 0), text(all, 9, 0));
        assertEquals("成功", text(all, 10, 0));
        assertEquals("R3-003", text(all, 10, 1));
    }

    @Test
    public void locallyUploadedTemplateKeepsEveryFailedRow() throws Exception {
        // 本地上传的模板（停用，不出现在模板列表中）
        DynamicObject tpl = TemplateConfService.getTplByNumber("lc_importtest1_new")[0];
        // Clearing the id makes the save insert a copy of lc_importtest1_new under a new number,
        // generated as localupload and disabled.
        tpl.set("id", null);
        tpl.set("number", "lc_importtest1_local");
        tpl.set("tplgenmode", "localupload");
        tpl.set("enable", "0");
        BusinessDataServiceHelper.save(new DynamicObject[]{tpl});
        Sheet err = open(importRows("lc_importtest1_local", new Object[][]{
                {"R4-001", "坏一", "t1", 20, null, null, null, "甲", "B99", "e1", 1},
                {"R4-002", "好", "t2", 21, null, null, null, "乙", "B01", "e2", 2},
                {"R4-003", "坏三", "t3", 22, null, null, null, "丙", "B98", "e3", 3}}).getString("errdatafileurl"));
        // Both failed bills appear in sheet order and the successful R4-002 between them is
        // dropped.
        assertEquals("R4-001", text(err, 6, 1));
        assertEquals("R4-003", text(err, 7, 1));
        assertNull(err.getRow(8));
    }
}
