/*
 * Builds temporary .xlsx files laid out like an import template for the import tests: a template
 * code row, an entity row, an entry row, a description row, a field row, a column name row, then
 * data rows. The first overload writes one main-entity sheet with an optional entry block. The
 * second writes several sheets, and only the first of them carries the template code. Both fill
 * the workbook through Apache POI and close it and the output stream before returning the file,
 * which the caller then owns.
 */
package kd.hr.impt.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 按导入模板布局（模板编码、实体行、分录行、说明行、字段行、列名行、数据）写测试用的工作簿
 */
public final class TestWorkbooks {

    /** lc_importtest1 模板的字段行 */
    public static final String[] LC1_FIELDS = {"number", "name.zh_CN", "textfield", "age", "datefield", "datetimefield",
            "timefield", "combofield", "simplebd.number", "entrytext", "entryint"};

    /**
     * Only static helpers live here, so the constructor is private.
     */
    private TestWorkbooks() {
    }

    /**
     * 写主实体sheet：entryStart 起的列属于分录 entryKey；data 每个元素为一行，null 为空单元格
     */
    public static File write(String tplNumber, String entity, String[] fields, int entryStart, String entryKey,
                             Object[][] data) throws IOException {
        // The file is created in the default temporary directory with prefix "impt" and suffix
        // ".xlsx" and is never deleted here.
        File file = File.createTempFile("impt", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet("导入测试");
            // Header rows are fixed at indices 0 to 5, so data begin at index 6; the second data
            // row sits at index 7, which Excel shows as row 8, the row number later seen in
            // validation logs.
            sheet.createRow(0).createCell(0).setCellValue(tplNumber);
            sheet.createRow(1).createCell(0).setCellValue("实体#" + entity);
            Row entryRow = sheet.createRow(2);
            if (entryKey != null) {
                // The entry marker goes in column entryStart of row 2; the tests pass 9, so with
                // LC1_FIELDS the columns entrytext and entryint (indices 9 and 10) form the entry
                // block.
                entryRow.createCell(entryStart).setCellValue("分录#" + entryKey);
            }
            sheet.createRow(3).createCell(0).setCellValue("说明");
            Row fieldRow = sheet.createRow(4);
            Row nameRow = sheet.createRow(5);
            for (int i = 0; i < fields.length; i++) {
                fieldRow.createCell(i).setCellValue(fields[i]);
                // Column names are "列" plus the field, which is why messages cite names such as
                // 列number.
                nameRow.createCell(i).setCellValue("列" + fields[i]);
            }
            for (int r = 0; r < data.length; r++) {
                Row row = sheet.createRow(6 + r);
                for (int c = 0; c < data[r].length; c++) {
                    // Numbers become numeric cells via doubleValue, so 20 is stored as 20.0; other
                    // non-null values become text; null and columns beyond a short row leave no
                    // cell at all.
                    if (data[r][c] instanceof Number) {
                        row.createCell(c).setCellValue(((Number) data[r][c]).doubleValue());
                    } else if (data[r][c] != null) {
                        row.createCell(c).setCellValue(String.valueOf(data[r][c]));
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }

    /**
     * 写多实体工作簿（无分录列）：sheet 0 为主实体sheet，其余为关联实体sheet；entities[s][c] 为从第c列起的实体编码，
     * 其余列为 null；fields[s]、data[s] 为该sheet的字段行和数据行
     */
    public static File write(String tplNumber, String[][] entities, String[][] fields, Object[][][] data) throws IOException {
        File file = File.createTempFile("impt", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (int s = 0; s < fields.length; s++) {
                // Sheet 0 is always named "导入测试"; later sheets take the entity code of their first
                // column, so entities[s][0] must be non-null for them.
                Sheet sheet = wb.createSheet(s == 0 ? "导入测试" : entities[s][0]);
                // The template code row pushes sheet 0 down by one: there the entity row is 1,
                // fields 4, names 5 and data from 6, while other sheets use 0, 3, 4 and 5; rows
                // top+1 and top+2 stay empty.
                int top = s == 0 ? 1 : 0;
                if (s == 0) {
                    sheet.createRow(0).createCell(0).setCellValue(tplNumber);
                }
                Row entityRow = sheet.createRow(top);
                Row fieldRow = sheet.createRow(top + 3);
                Row nameRow = sheet.createRow(top + 4);
                for (int c = 0; c < fields[s].length; c++) {
                    // entities[s] must be at least as long as fields[s]; a null entry writes no
                    // marker, so that column follows the entity marked to its left.
                    if (entities[s][c] != null) {
                        entityRow.createCell(c).setCellValue("实体#" + entities[s][c]);
                    }
                    fieldRow.createCell(c).setCellValue(fields[s][c]);
                    nameRow.createCell(c).setCellValue("列" + fields[s][c]);
                }
                for (int r = 0; r < data[s].length; r++) {
                    Row row = sheet.createRow(top + 5 + r);
                    for (int c = 0; c < data[s][r].length; c++) {
                        // Unlike the single-sheet overload, every value including numbers is
                        // written as text.
                        if (data[s][r][c] != null) {
                            row.createCell(c).setCellValue(String.valueOf(data[s][r][c]));
                        }
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }
}
