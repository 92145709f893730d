/*
 * Base for plugin event arguments, holding the page's extension string and a concurrent map that
 * plugins share. Subclasses pass these through one of the constructors; the no-argument and
 * one-argument forms leave the shared map null, and only extParams has a getter here.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 导入导出插件事件参数基类：携带用户扩展参数和一次导入内共享的自定义参数
 */
public abstract class AbstractEventArgs implements Serializable {

    private static final long serialVersionUID = 4711062938135426221L;

    /**
     * 用户扩展参数（页面传入的extParam）
     */
    private String extParams;

    /**
     * 插件间共享的自定义参数
     */
    private ConcurrentHashMap<String, Object> customParams;

    public AbstractEventArgs() {
    }

    public AbstractEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public AbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        this.customParams = customParams;
    }

    public String getExtParams() {
        return extParams;
    }
}
