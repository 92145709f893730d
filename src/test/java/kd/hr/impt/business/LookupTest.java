package kd.hr.impt.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.mservice.api.IImportService;
import kd.hr.impt.servicehelper.ServiceFactory;

import org.junit.Test;

/**
 * 模板查找、默认插件与服务查找
 */
public class LookupTest {

    @Test
    public void templateByNumberThenByEntity() {
        DynamicObject[] byNumber = TemplateConfService.getTplByNumber("lc_importtest1_new");
        assertEquals(1, byNumber.length);
        assertEquals("lc_importtest1", byNumber[0].getString("entity.id"));

        // 无此编码的模板时，按实体查找启用的全字段导入模板
        DynamicObject[] byEntity = TemplateConfService.getTplByNumber("lc_importtest1");
        assertTrue(byEntity.length >= 1);
        for (DynamicObject tpl : byEntity) {
            assertEquals("lc_importtest1", tpl.getString("entity.id"));
            assertEquals("full", tpl.getString("source"));
            assertEquals("IMPT", tpl.getString("tmpltype"));
            assertEquals("1", tpl.getString("enable"));
        }
        // An unknown number returns an empty array, not null and not an exception.
        assertEquals(0, TemplateConfService.getTplByNumber("no_such_tpl").length);

        DynamicObject loaded = TemplateConfService.load(byNumber[0].getPkValue());
        assertEquals("lc_importtest1_new", loaded.getString("number"));
        // The template's tree entry has 13 rows: entity rows plus field rows.
        assertEquals(13, loaded.getDynamicObjectCollection("tpltreeentryentity").size());
    }

    @Test
    public void defaultPluginsHistoryModelFirst() {
        // lc_hisbd appears twice and yields its plugin twice. History-model plugins come first;
        // lc_importtest1 adds none.
        List<String> plugins = DefaultImportPluginService.getDefaultPlugins(
                Arrays.asList("haos_adminorghr", "lc_hisbd", "lc_importtest1", "lc_hisbd"));
        assertEquals(Arrays.asList("kd.hr.hies.formplugin.HisModelComHRImptPlugin",
                "kd.hr.hies.formplugin.HisModelComHRImptPlugin",
                "kd.hr.hies.formplugin.odc.filter.OdcFilterImportPlugin"), plugins);
        List<String> none = DefaultImportPluginService.getDefaultPlugins(null);
        // The result for null is a fresh, modifiable empty list.
        none.add("x");
        assertEquals(1, none.size());
    }

    @Test
    public void serviceIsSingletonAndUnknownNameFails() {
        IImportService service = ServiceFactory.getService(IImportService.class);
        // Repeated lookups return the same instance.
        assertSame(service, ServiceFactory.getService(IImportService.class));
        try {
            // An unknown service name must throw a KDBizException that names the service.
            ServiceFactory.getService("INoSuchService");
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("INoSuchService"));
        }
    }
}
