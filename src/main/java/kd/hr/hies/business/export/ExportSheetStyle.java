package kd.hr.hies.business.export;

/**
 * 按模板导出时的sheet单元格样式
 */
public class ExportSheetStyle {
}
