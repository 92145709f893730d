/*
 * Base type for the import plugin event arguments: it carries the extension and custom parameters
 * inherited from AbstractEventArgs, plus a plugin context describing the import.
 */
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImptPluginContext;

/**
 * 人力导入插件事件参数基类
 */
public class ImportBaseEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = -138872721400091236L;

    /**
     * Set only by the ImportContext constructor; the other constructors leave it null, so
     * getContext returns null for args built that way.
     */
    private ImptPluginContext context;

    public ImportBaseEventArgs() {
        super();
    }

    public ImportBaseEventArgs(String extParams) {
        super(extParams);
    }

    public ImportBaseEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public ImportBaseEventArgs(ImportContext importContext) {
        // Extension parameters come from the context's extOption entry extParam, and custom
        // parameters from the context; a non-String extParam throws ClassCastException.
        super((String) importContext.getExtOption().get("extParam"), importContext.getCustomParams());

        context = new ImptPluginContext();
        context.setImporttype(importContext.getTpl().getString("importtype"));
        // Several sheets can map to the same entity, so the values are gathered in a set: sheets
        // mapped to A, A and B give the entity ids {A, B}.
        Collection<String> values = importContext.getSheetEntityMap().values();
        Set<String> allEntityId = new HashSet<>();
        values.forEach(item -> {
            allEntityId.add(item);
        });
        context.setAllEntityId(allEntityId);// 导入的所有实体
    }

    public ImptPluginContext getContext() {
        return context;
    }

}
