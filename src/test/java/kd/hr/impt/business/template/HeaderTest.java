package kd.hr.impt.business.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.example.ImportExample;
import kd.hr.impt.formplugin.plugindemo.ImptBeforeWriteDataPlugin;

import org.junit.Test;

/**
 * 模板下载的表头：字段按模板顺序、分录、基础资料引用sheet、多语言列、无字段实体的报错
 */
public class HeaderTest {

    /**
     * Static so the test can read what the plugin instance, created from its class name, recorded.
     * Only the test that reads it clears it first.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** 只查编码为B02的基础资料，并记录查询前后事件 */
    public static class OnlyB02 implements HRImportPlugin {
        @Override
        public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
            // Copied into an ArrayList because Arrays.asList has a fixed size. The existing
            // filters are kept and B02 is added.
            List<QFilter> filters = new ArrayList<>(Arrays.asList(args.getFilters()));
            filters.add(new QFilter("number", "=", "B02"));
            args.setFilters(filters.toArray(new QFilter[0]));
            EVENTS.add("before");
        }

        @Override
        public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
            EVENTS.add("after:" + args.getDatas().length);
        }
    }

    @Test
    public void fieldsInTemplateOrderWithEntryAndBasedataSheet() {
        List<ExportHeaderWriterFormat> headers = ImportExample.header("lc_importtest1_header", null);
        assertEquals(1, headers.size());
        ExportHeaderWriterFormat main = headers.get(0);
        assertEquals("lc_importtest1", main.getEnityName());
        assertEquals(Arrays.asList("number", "name", "simplebd", "combofield", "textfield", "age", "datefield",
                "datetimefield", "timefield"), main.getFields());
        // The template marks number as required, and that shows up as MustInput in the header
        // properties.
        assertEquals(true, main.getProperties().get("number").get("MustInput"));
        // 整数字段是无小数的数值列
        assertEquals("decimal", main.getProperties().get("age").get("InputType"));
        assertEquals(Arrays.asList("name.zh_CN", "name.en_US"), main.getFlexColumn().get("name"));
        assertEquals(Arrays.asList("simplebd.number", "simplebd.name"), main.getFlexColumn().get("simplebd"));
        // 主实体占11列（多语言2列、基础资料编码和名称2列），分录从其后开始
        ExportHeaderWriterFormat entry = main.getNext().get(0);
        assertEquals("entryentity", entry.getEnityName());
        assertEquals(Arrays.asList("entryint", "entrytext"), entry.getFields());
        // 9 fields plus one extra column each for name and simplebd make 11, so the entry begins
        // at 12.
        assertEquals(12, entry.getStartColNumber());

        assertEquals(1, main.getF7BdWriteFormats().size());
        F7BdWriteFormat sheet = main.getF7BdWriteFormats().get(0);
        assertEquals("基础资料", sheet.getSheetName());
        assertEquals("lc_simplebd", sheet.getBaseEntityId());
        List<String> numbers = sheet.getNumberValList();
        // 只列出可用且已审核的基础资料
        assertTrue(numbers.containsAll(Arrays.asList("B01", "B02")));
        assertFalse(numbers.contains("B03") || numbers.contains("B04"));
        // The name list lines up with the number list by index.
        assertEquals("基础二", sheet.getNameValList().get(numbers.indexOf("B02")));
        Map<String, List<Object>> ext = sheet.getExtColMap();
        // Extra columns keep the configured order.
        assertEquals(Arrays.asList("编码2", "使用状态"), new ArrayList<>(ext.keySet()));
        assertEquals("X-02", ext.get("编码2").get(numbers.indexOf("B02")));
        assertEquals("可用", ext.get("使用状态").get(numbers.indexOf("B02")));
    }

    @Test
    public void pluginFiltersTheBasedataQueries() {
        EVENTS.clear();
        ExportHeaderWriterFormat main = ImportExample.header("lc_importtest1_header", OnlyB02.class.getName()).get(0);
        // Only B02 survives the plugin filter, in the reference sheet and in the dropdown alike.
        assertEquals(Arrays.asList("B02"), main.getF7BdWriteFormats().get(0).getNumberValList());
        Map<?, ?> dropdown = (Map<?, ?>) main.getProperties().get("simplebd").get("DropdownValues");
        assertEquals(Arrays.asList("B02"), dropdown.get("number"));
        // 单元格下拉与引用sheet各查询一次
        assertEquals(Arrays.asList("before", "after:1", "before", "after:1"), EVENTS);
    }

    @Test
    public void writeDataPluginFillsTenRowsInTheHeaderColumns() throws Exception {
        String plugin = ImptBeforeWriteDataPlugin.class.getName();
        List<Map<Integer, Map<String, Object>>> rows = ImportExample.sampleRows("lc_importtest1_header", plugin,
                ImportExample.header("lc_importtest1_header", plugin)).get("lc_importtest1");
        // The plugin writes exactly ten sample rows; index 9 is the last one.
        assertEquals(10, rows.size());
        Map<Integer, Map<String, Object>> row = rows.get(9);
        // 多语言和基础资料各占两列，分录的列从分录的起始列起
        assertEquals("name.en_US", row.get(2).get("key"));
        assertEquals("11", row.get(7).get("val"));
        assertEquals("2022-02-01 05:05:05", row.get(9).get("val"));
        assertEquals("entrytext", row.get(13).get("key"));
        assertEquals("hello", row.get(13).get("val"));
    }

    @Test
    public void descriptionRowShownForHelpTextOnAnyRow() {
        // 更新模板只有分录内码列带填写说明
        assertTrue(ImportExample.header("lc_importtest1_update", null).get(0).isHasFieldimportdesc());
        // 带说明的字段行排在实体行之前
        DynamicObject tpl = TemplateConfService.getTplByNumber("lc_importtest1_header")[0];
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // Moving the first row to the end puts a field row ahead of its entity row.
        rows.add(rows.remove(0));
        Map<String, Object> mapParam = new HashMap<>(4);
        mapParam.put("appId", "lctest");
        mapParam.put("userPlugins", new ArrayList<>());
        // Calls the builder directly with the system parameter loaded without a filter.
        assertTrue(new ExportWriterBuilder().build(tpl, BusinessDataServiceHelper.loadSingle("hies_diaesysparam",
                (QFilter[]) null), mapParam).get(0).isHasFieldimportdesc());
    }

    @Test
    public void pluginColumnShiftsTheEntryByOneColumn() {
        ExportHeaderWriterFormat main = ImportExample.header("kdtest_00042laotan_demo", null).get(0);
        // 主实体3列加上插件补充的controlFlag，分录从其后开始
        assertEquals(Arrays.asList("number", "textfield", "age", "controlFlag"), main.getFields());
        // 3 template fields plus controlFlag make 4 columns, so the entry starts at 5.
        assertEquals(5, main.getNext().get(0).getStartColNumber());
    }

    @Test
    public void entityWithoutFieldIsRejected() {
        try {
            ImportExample.header("lc_importtest1_nofield", null);
            fail("no error");
        } catch (KDBizException e) {
            // The exact message is checked, so any change to its wording breaks this test.
            assertEquals("每个实体都必须至少配置一个导入字段。", e.getMessage());
        }
    }
}
