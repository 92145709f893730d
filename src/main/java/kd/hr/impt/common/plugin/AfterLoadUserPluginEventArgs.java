/*
 * Built from the extension parameters and the custom parameter map instead of an import context.
 * The plugin list is set from outside, and the removal flag stays false unless a plugin sets it.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 加载用户插件后的事件参数，插件可增删插件列表，或要求移除历史模型插件
 */
public class AfterLoadUserPluginEventArgs extends ImportBaseEventArgs {

    private List<HRImportPlugin> userPlugin;

    private boolean removeHisModelPlugin;

    public AfterLoadUserPluginEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public void setUserPlugin(List<HRImportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }

    public boolean isRemoveHisModelPlugin() {
        return removeHisModelPlugin;
    }

    public void setRemoveHisModelPlugin(boolean removeHisModelPlugin) {
        this.removeHisModelPlugin = removeHisModelPlugin;
    }
}
