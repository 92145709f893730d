/*
 * Fills the template with sample rows before they are written: ten rows per entity, each with one
 * cell per field of that entity, keyed by column number. Each cell map carries the field key, its
 * column, a text value and the one cell style shared by every cell. The date, datetime and age
 * fields get values shaped for their type, and every other field gets "hello".
 */
package kd.hr.impt.formplugin.plugindemo;

import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

import org.apache.poi.ss.usermodel.CellStyle;

@ExcludeFromJacocoGeneratedReport
public class ImptBeforeWriteDataPlugin extends HRDataBaseList implements HRImportPlugin {

    /**
     * 在写入数据行之前，构造要写入表格的数据
     *
     * @param args sheetStyle：表格样式来源；entityFieldsIndex：每个实体下字段与列号
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        //创建单元格样式
        CellStyle cellStyle = args.getSheetStyle().createCellStyle();
        //获取每个实体下字段的列号
        Map<String, Map<String, Integer>> entityFieldsIndex = args.getEntityFieldsIndex();
        // Result shape: entity to a list of rows, where each row maps a column number to a cell
        // map with keys key, col, val and style.
        Map<String, List<Map<Integer, Map<String, Object>>>> data = Maps.newHashMapWithExpectedSize(6);
        entityFieldsIndex.forEach((entity, fieldsIndex) -> {
            List<Map<Integer, Map<String, Object>>> list = new LinkedList<>();
            //构造数据
            //组装内容部分
            for (int i = 0; i < 10; i++) {
                // A linked map keeps cells in the order fieldsIndex yields them.
                Map<Integer, Map<String, Object>> row = Maps.newLinkedHashMapWithExpectedSize(fieldsIndex.size());

                fieldsIndex.forEach((key, colIndex) -> {
                    Map<String, Object> cell = Maps.newHashMapWithExpectedSize(6);
                    cell.put("key", key);
                    cell.put("col", colIndex);
                    Object value = "hello";
                    if (key.equals("datefield")) {
                        value = "2022-02-01";
                    } else if (key.equals("datetimefield")) {
                        value = "2022-02-01 05:05:05";
                    } else if (key.equals("age")) {
                        value = "11";
                    }
                    cell.put("val", value);
                    cell.put("style", cellStyle);
                    row.put(colIndex, cell);
                });

                list.add(row);
            }
            data.put(entity, list);
        });
        args.setData(data);

    }
}
