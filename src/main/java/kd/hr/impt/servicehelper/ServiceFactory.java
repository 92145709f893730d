/*
 * Service lookup that maps an API interface's simple name to the fully qualified name of its
 * implementation class. The map is filled once, in the static initializer, with two entries.
 * getService(Class) reduces the interface to its simple name and delegates to getService(String).
 * That method resolves the class name and obtains the instance from TypesContainer.
 */
package kd.hr.impt.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.mservice.ImportServiceImpl;
import kd.hr.impt.mservice.TemplateService;
import kd.hr.impt.mservice.api.IImportService;
import kd.hr.impt.mservice.api.ITemplateService;

/**
 * 根据API接口获取API相应实现插件类的工厂
 * <p>
 */
@ExcludeFromJacocoGeneratedReport
public class ServiceFactory {

    /**
     * Keyed by simple name only, so two interfaces with the same simple name in different packages
     * would share one entry.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        // 定义API接口名称
        // 定义API接口对应的实现插件类
        serviceMap.put(IImportService.class.getSimpleName(), ImportServiceImpl.class.getName());
        serviceMap.put(ITemplateService.class.getSimpleName(), TemplateService.class.getName());
    }

    /**
     * 根据服务接口类获取服务实现类实例
     * <p>
     * 未找到对应服务实现实现类，抛出异常
     *
     * @param c 服务接口类
     * @return <T> T
     */
    public static <T> T getService(Class<T> c) {
        // The cast is unchecked. For example, ITemplateService.class becomes "ITemplateService",
        // which resolves to TemplateService's class name.
        return (T) getService(c.getSimpleName());
    }

    /**
     * 根据服务接口类名获取服务对象实例
     * <p>
     * 未找到对应服务实现实现类，抛出异常
     *
     * @param serviceName 服务接口类名
     * @return Object
     */
    public static Object getService(String serviceName) {

        String className = serviceMap.get(serviceName);

        if (className == null) {
            // Unknown names, including null, fail here with a localized message naming the
            // requested service. Locale.ROOT keeps the formatting independent of the server
            // locale.
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("未找到%s对应的服务实现。", "ServiceFactory_0", "hrmp-hies-import", new Object[0]), serviceName));
        }

        // The instance comes from TypesContainer by class name rather than being constructed in
        // this class.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
