/*
 * Serializable holder for a single flag: whether custom storing runs on one thread.
 */
package kd.hr.impt.common.plugin;

import java.io.Serializable;

/**
 * 自定义入库参数，插件在 afterInitContext 中设置后由自定义入库分发器入库
 */
public class CustomInstoreParam implements Serializable {

    private static final long serialVersionUID = -3816402758126657723L;

    /**
     * 是否单线程入库
     */
    private boolean sync;

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
