/*
 * Wraps the import context as an event argument for context-level events.
 */
package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 携带导入上下文触发 afterInitContext、afterImportComplete 事件，插件参数由事件分发器另行构建
 * 只保存上下文，不读取其内容，导入早期失败时也能构建
 */
public class ImportContextArgsDto extends AbstractEventArgs {

    private ImportContext importContext;

    /**
     * Null is accepted, because nothing in this class reads from the context.
     */
    public ImportContextArgsDto(ImportContext importContext) {
        this.importContext = importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }
}
