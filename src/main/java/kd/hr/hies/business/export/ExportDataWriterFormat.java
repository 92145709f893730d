package kd.hr.hies.business.export;

/**
 * 按模板导出时的数据行写入描述
 */
public class ExportDataWriterFormat {
}
