/*
 * Builds the list of import plugin class names to load for a group of entities, asking two
 * HIESUtil checks about each entity and appending the matching plugin names.
 */
package kd.hr.impt.business;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hies.common.util.HIESUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DefaultImportPluginService {

    private static final String[] hismodelPlugins = new String[]{"kd.hr.hies.formplugin.HisModelComHRImptPlugin"};

    private static final String[] odcFilterPlugins = new String[]{"kd.hr.hies.formplugin.odc.filter.OdcFilterImportPlugin"};

    /**
     * Passed with every entity to needLoadOdcFilterPlugin, which decides how these ids affect the
     * result.
     */
    private static final String[] odcFilterEntityIds =
            new String[]{"haos_adminorghr", "hbpm_positionhr", "hbpm_stposition", "hbjm_jobgradehr",
                    "hbjm_joblevelhr", "hbjm_jobhr"};

    public static List<String> getDefaultPlugins(List<String> entitys) {
        List<String> list = new LinkedList<>();
        // Null or empty input gives an empty, modifiable list rather than null.
        if (CollectionUtils.isEmpty(entitys)) {
            return list;
        }
        // Names are appended once per matching entity, so two matching entities add the same name
        // twice; all his-model entries precede any ODC entries because the loops run in turn.
        for (String entity : entitys) {
            if (HIESUtil.needLoadHisModelPlugin(entity)) {
                list.addAll(Arrays.stream(hismodelPlugins).collect(Collectors.toList()));
            }
        }
        for (String entity : entitys) {
            if (HIESUtil.needLoadOdcFilterPlugin(entity, Arrays.asList(odcFilterEntityIds))) {
                list.addAll(Arrays.stream(odcFilterPlugins).collect(Collectors.toList()));
            }
        }
        return list;
    }

}
