/*
 * Built without an import context, unlike most events here; its only payload is the caller's
 * header-format list, held by reference so that plugin edits land in it.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;

/**
 * 创建模板表头列前的事件参数，插件可直接修改表头格式
 */
public class BeforeCreateHeaderColumnEventArgs extends ImportBaseEventArgs {

    private final List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
