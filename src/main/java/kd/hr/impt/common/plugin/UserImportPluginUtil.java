/*
 * Builds the ordered list of import plugins for one import and lets the loaded plugins adjust it.
 * getHRImportPlugin gathers class names from the global configuration, the defaults for the
 * imported entities and the scene setting, then instances supplied by code, then the template
 * configuration. initPlugin merges them in that order and keeps only the first plugin of each
 * class name. It then fires afterLoadUserPlugin through HRImpPluginEngine and, if a plugin asks
 * for it, drops the plugin whose simple class name is HisModelComHRImptPlugin.
 */
package kd.hr.impt.common.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.DefaultImportPluginService;

@ExcludeFromJacocoGeneratedReport
public class UserImportPluginUtil {

    private static final Log logger = LogFactory.getLog(UserImportPluginUtil.class);

    /**
     * 获取用户自定义插件
     *
     * @return 返回用户插件类列表
     */
    public static List<HRImportPlugin> getHRImportPlugin(String opPlugins, String tplPlugins,
        List<HRImportPlugin> listPlugins, String extParams, ConcurrentHashMap<String, Object> customParams,
        List<String> entitys) {
        List<String> defaultPlugins = DefaultImportPluginService.getDefaultPlugins(entitys);
        logger.info("getHRImportPlugin_entitys:{} defaultPlugins:{}", entitys, defaultPlugins);
        List<HRImportPlugin> userPluginInstances =
            initPlugin(HIESUtil.getGlobalPlugins(), defaultPlugins, opPlugins, tplPlugins, listPlugins,
                HRImportPlugin.class);

        if (CollectionUtils.isNotEmpty(userPluginInstances)) {
            // 使用复制的插件列表触发事件
            List<HRImportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(extParams, customParams);
            args.setUserPlugin(userPluginInstances);
            HRImpPluginEngine.fireImptPluginEvent(copyUserPluginInstances, "afterLoadUserPlugin", args);

            // Checked only after every plugin has run, so a request to drop the plugin is honoured
            // whatever the requesting plugin's position.
            if (args.isRemoveHisModelPlugin()) {
                removePlugin(userPluginInstances, "HisModelComHRImptPlugin");
            }

        }

        MethodUtil.printPlugins(userPluginInstances);

        return userPluginInstances;
    }

    /**
     * Matches the simple class name ignoring case and removes at most one instance. When several
     * match, the loop keeps the last one found; when none match, the list stays unchanged.
     */
    private static void removePlugin(List<HRImportPlugin> userPluginInstances, String removePluginName) {
        HRImportPlugin pluginToRemove = null;

        for (HRImportPlugin plugin : userPluginInstances) {
            if (plugin.getClass().getSimpleName().equalsIgnoreCase(removePluginName)) {
                pluginToRemove = plugin;
            }
        }

        if (pluginToRemove != null) {
            userPluginInstances.remove(pluginToRemove);
        }

    }

    /**
     * 按顺序加载插件，同名插件只加载一次
     * 
     * @param globalPlugins 全局插件
     * @param defaultPlugins 默认动态匹配插件
     * @param opPlugins 场景插件
     * @param tplPlugins 模板config插件
     * @param listPlugins 程序里加载的插件实例
     * @param cls 插件类型
     */
    private static <T> List<T> initPlugin(String globalPlugins, List<String> defaultPlugins, String opPlugins,
        String tplPlugins, List<T> listPlugins, Class<T> cls) {
        // 初始化插件
        List<T> userPluginInstances = new LinkedList<>();
        // Class names already taken: a later source naming the same class is skipped, so the
        // earliest source wins. Example: if the global plugins name a.P and the scene setting is
        // "a.P,b.Q", P is created once from the global entry and the result is [P, Q].
        List<String> userPluginClassList = new LinkedList<>();
        // 全局插件
        if (StringUtils.isNotEmpty(globalPlugins)) {
            JSONArray jsonArray = JSONObject.parseArray(globalPlugins);
            // Only entries whose Enabled flag is true are used, and getBooleanValue treats a
            // missing flag as false. Repeated ClassName values within the array are collapsed by
            // distinct.
            jsonArray.stream().map(obj -> (JSONObject)obj).filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                .map(jsonObject -> jsonObject.getString("ClassName")).distinct()
                .forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 默认匹配插件
        if (CollectionUtils.isNotEmpty(defaultPlugins)) {
            defaultPlugins.forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 场景插件
        if (StringUtils.isNotEmpty(opPlugins)) {
            // The scene setting is a comma-separated list of class names; repeats within it are
            // collapsed by distinct.
            Arrays.stream(opPlugins.split(",")).distinct().forEach(
                classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 程序里加载的场景插件
        if (HRCollUtil.isNotEmpty(listPlugins)) {
            listPlugins.forEach(plugin -> {
                // Supplied instances are keyed by canonical class name and added as given, without
                // creating new ones. An instance whose class was already loaded from an earlier
                // source is ignored.
                String className = plugin.getClass().getCanonicalName();
                if (userPluginClassList.contains(className)) {
                    return;
                }
                userPluginClassList.add(className);
                userPluginInstances.add(plugin);
            });
        }
        // 模板插件
        if (StringUtils.isNotEmpty(tplPlugins)) {
            JSONArray jsonArray = JSONObject.parseArray(tplPlugins);
            jsonArray.stream().map(obj -> (JSONObject)obj).filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                .map(jsonObject -> jsonObject.getString("ClassName")).distinct()
                .forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        return userPluginInstances;
    }

    private static <T> void setPluginInstance(List<T> userPluginInstances, List<String> userPluginClassList,
        String classPath, Class<T> cls) {
        // Empty names are ignored. The name is recorded before creation, so a class that fails to
        // instantiate or does not implement HRImportPlugin is not tried again from a later source.
        if (StringUtils.isEmpty(classPath)) {
            return;
        }
        if (userPluginClassList.contains(classPath)) {
            return;
        }
        userPluginClassList.add(classPath);
        try {
            Object instance = TypesContainer.createInstance(classPath);
            // The instance is kept only when the requested type is HRImportPlugin by simple name
            // and the created object implements it; other objects are dropped without a log entry.
            if (cls.getSimpleName().equalsIgnoreCase(HRImportPlugin.class.getSimpleName())
                && instance instanceof HRImportPlugin) {
                userPluginInstances.add((T)instance);
            }
        } catch (Throwable ex) {
            // Creation failures are logged with the class name and swallowed, so one failing
            // configured class does not stop the others from loading.
            logger.error("setPluginInstances {} createInstance error.", classPath, ex);
        }
    }
}
