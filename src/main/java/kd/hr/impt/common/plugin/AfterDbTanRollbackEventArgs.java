/*
 * Pairs the import context with the set of entities whose operation was already called before the
 * rollback; the set is kept by reference, not copied.
 */
package kd.hr.impt.common.plugin;

import java.util.Set;

import kd.hr.impt.common.dto.ImportContext;

/**
 * 多实体事务回滚后的事件参数
 */
public class AfterDbTanRollbackEventArgs extends ImportBaseEventArgs {

    /**
     * 回滚前已调用过操作的实体
     */
    private final Set<String> hasCallOpEntitys;

    public AfterDbTanRollbackEventArgs(ImportContext importContext, Set<String> hasCallOpEntitys) {
        super(importContext);
        this.hasCallOpEntitys = hasCallOpEntitys;
    }

    public Set<String> getHasCallOpEntitys() {
        return hasCallOpEntitys;
    }
}
