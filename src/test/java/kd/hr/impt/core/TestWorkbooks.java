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

    private TestWorkbooks() {
    }

    /**
     * 写主实体sheet：entryStart 起的列属于分录 entryKey；data 每个元素为一行，null 为空单元格
     */
    public static File write(String tplNumber, String entity, String[] fields, int entryStart, String entryKey,
                             Object[][] data) throws IOException {
        File file = File.createTempFile("impt", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet("导入测试");
            sheet.createRow(0).createCell(0).setCellValue(tplNumber);
            sheet.createRow(1).createCell(0).setCellValue("实体#" + entity);
            Row entryRow = sheet.createRow(2);
            if (entryKey != null) {
                entryRow.createCell(entryStart).setCellValue("分录#" + entryKey);
            }
            sheet.createRow(3).createCell(0).setCellValue("说明");
            Row fieldRow = sheet.createRow(4);
            Row nameRow = sheet.createRow(5);
            for (int i = 0; i < fields.length; i++) {
                fieldRow.createCell(i).setCellValue(fields[i]);
                nameRow.createCell(i).setCellValue("列" + fields[i]);
            }
            for (int r = 0; r < data.length; r++) {
                Row row = sheet.createRow(6 + r);
                for (int c = 0; c < data[r].length; c++) {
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
}
