/*
 * Event argument for writing rows into a downloaded template. The caller fixes the workbook and
 * each entity's field-to-column index, and a plugin returns the rows to write through setData.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 向下载的模板写入数据行前的事件参数，插件提供要写入的数据
 */
public class BeforeWriteDataEventArgs extends ImportBaseEventArgs {

    private final Workbook sheetStyle;

    /**
     * 实体 -> 字段 -> 列号
     */
    private final Map<String, Map<String, Integer>> entityFieldsIndex;

    /**
     * 实体 -> 行列表；行为 列号 -> {"key","col","val","style"}
     */
    private Map<String, List<Map<Integer, Map<String, Object>>>> data;

    /**
     * Both constructor values are final. Only the row data can be set afterwards, and it stays
     * null when no plugin sets it.
     */
    public BeforeWriteDataEventArgs(Workbook sheetStyle, Map<String, Map<String, Integer>> entityFieldsIndex) {
        this.sheetStyle = sheetStyle;
        this.entityFieldsIndex = entityFieldsIndex;
    }

    public Workbook getSheetStyle() {
        return sheetStyle;
    }

    public Map<String, Map<String, Integer>> getEntityFieldsIndex() {
        return entityFieldsIndex;
    }

    public void setData(Map<String, List<Map<Integer, Map<String, Object>>>> data) {
        this.data = data;
    }

    public Map<String, List<Map<Integer, Map<String, Object>>>> getData() {
        return data;
    }
}
