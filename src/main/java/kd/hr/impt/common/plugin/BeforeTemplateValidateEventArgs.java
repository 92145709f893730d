/*
 * Holds a map that a plugin sets before template header validation. The map goes from entity to
 * the field keys whose columns are not validated, and stays null until set.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

/**
 * 模板表头校验前的事件参数，插件可设置不校验的列
 */
public class BeforeTemplateValidateEventArgs extends ImportBaseEventArgs {

    /**
     * 实体 -> 不校验的字段
     */
    private Map<String, List<String>> ignoreValidateMap;

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }

    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }
}
