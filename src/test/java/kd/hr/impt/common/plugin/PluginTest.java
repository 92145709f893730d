package kd.hr.impt.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.impt.core.TestWorkbooks;
import kd.hr.impt.core.end.LocalTplReadSheetHandler;
import kd.hr.impt.core.parse.ExcelReader;
import kd.hr.impt.core.validate.AbstractTemplateValidator;
import kd.hr.impt.example.ImportExample;
import kd.hr.impt.formplugin.plugindemo.beforeShowTemplateSelectListEventPlugin;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * 导入插件的加载与事件、本地模板读取、模板校验辅助方法
 */
public class PluginTest {

    /**
     * Package prefix of the demo plugin classes.
     */
    private static final String DEMO = "kd.hr.impt.formplugin.plugindemo.";

    /** 全局插件：加载后要求移除历史模型插件 */
    public static class Remover implements HRImportPlugin {
        @Override
        public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
            args.setRemoveHisModelPlugin(true);
        }
    }

    /** 与历史模型插件同名（按简单类名匹配） */
    public static class HisModelComHRImptPlugin implements HRImportPlugin {
    }

    private static String plugin(String className, boolean enabled) {
        // The class name goes into the JSON unescaped, so it must not contain a quote.
        return "{\"ClassName\":\"" + className + "\",\"Enabled\":" + enabled + "}";
    }

    @Test
    public void loadsGlobalSceneAndTemplatePluginsInOrderOnce() throws Exception {
        // The system parameter is shared by all imports, so its old value is kept and restored in
        // finally.
        DynamicObject sys = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", (QFilter[]) null);
        String old = sys.getString("globalplugins");
        // Remover is enabled, DemoImportPlugin is disabled, and HisModelComHRImptPlugin is enabled
        // but removed by Remover's request. Neither of the last two appears in the run log.
        sys.set("globalplugins", "[" + plugin(Remover.class.getName(), true) + "," + plugin(DEMO + "DemoImportPlugin", false)
                + "," + plugin(HisModelComHRImptPlugin.class.getName(), true) + "]");
        BusinessDataServiceHelper.save(new DynamicObject[]{sys});
        try {
            File file = TestWorkbooks.write("lc_importtest1_plugin", "lc_importtest1", new String[]{"number", "name.zh_CN"}, 0,
                    null, new Object[][]{{"PLG-001", "插件一"}});
            Map<String, Object> extra = new HashMap<>();
            String scene = DEMO + "ExcludeMultiEntityDbTranPlugin";
            // The scene plugin is listed twice but must run only once.
            extra.put("importPlugin", scene + "," + scene);
            DynamicObject task = ImportExample.importFile("lc_importtest1_plugin", file, true, -1L, extra);
            // 模板插件：F7UniqueValMapPlugin、禁用的插件、不存在的类
            assertEquals(Remover.class.getName() + "," + scene + "," + DEMO + "F7UniqueValMapPlugin,",
                    task.getString("pluginrunlog"));
            // The plugins must not stop the single valid row from importing.
            assertEquals(1, task.getInt("sucamount"));
        } finally {
            // This restore runs even when an assertion fails, so later tests see the original
            // global plugins.
            sys.set("globalplugins", old);
            BusinessDataServiceHelper.save(new DynamicObject[]{sys});
        }
    }

    @Test
    public void templateSelectListKeepsOnlyTheFilteredTemplates() {
        BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs();
        // The demo plugin adds filters to args, and loading templates with them must give exactly
        // 337 and 338, in that order.
        HRImpPluginEngine.fireImptPluginEvent(Collections.singletonList(new beforeShowTemplateSelectListEventPlugin()),
                "beforeShowTemplateSelectList", args);
        List<String> numbers = new ArrayList<>();
        for (DynamicObject tpl : BusinessDataServiceHelper.load("hies_diaetplconf", "number",
                args.getqFilterList().toArray(new QFilter[0]))) {
            numbers.add(tpl.getString("number"));
        }
        assertEquals(Arrays.asList("337", "338"), numbers);
    }

    @Test
    public void localTemplateGivesSheetEntitiesAndHeaderRows() throws Exception {
        // In sheet 主, row 0 is the template row, row 1 holds two entities and the field row is row
        // 4. 关联 has no template row, so its entity row is 0 and its field row is 3.
        File file = File.createTempFile("localtpl", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet main = wb.createSheet("主");
            main.createRow(0).createCell(0).setCellValue("模板#tpl_mess");
            main.createRow(1).createCell(0).setCellValue("实体#lc_importtest1");
            main.getRow(1).createCell(2).setCellValue("实体#lc_simplebd");
            main.createRow(4).createCell(0).setCellValue("number");
            main.createRow(6).createCell(0).setCellValue("数据");
            Sheet other = wb.createSheet("关联");
            other.createRow(0).createCell(0).setCellValue("实体#diae_bdtest");
            other.createRow(3).createCell(0).setCellValue("name.zh_CN");
            other.createRow(5).createCell(0).setCellValue("数据");
            wb.createSheet("说明").createRow(0).createCell(0).setCellValue("填写说明");
            wb.write(out);
        }
        List<String> seen = new ArrayList<>();
        // The subclass records every row handed to the handler, to show where reading stops.
        LocalTplReadSheetHandler handler = new LocalTplReadSheetHandler("tpl_mess",
                Arrays.asList("lc_importtest1", "lc_simplebd", "diae_bdtest"), true) {
            @Override
            public void handleRow(ParsedRow row) {
                seen.add(getCurrentSheetName() + row.getRowNum());
                super.handleRow(row);
            }
        };
        new ExcelReader(null).readByWayType(file, handler, "localTpl");
        // Sheet name maps to its entities joined by commas, in column order.
        assertEquals("{主=lc_importtest1,lc_simplebd, 关联=diae_bdtest}", handler.getSheetEntityMap().toString());
        // Each sheet's header is its entity row cells keyed by column, then its field row.
        assertEquals("[{0=实体#lc_importtest1, 2=实体#lc_simplebd}, {0=number}]", handler.getTemplateValidater().get("主").toString());
        assertEquals("[{0=实体#diae_bdtest}, {0=name.zh_CN}]", handler.getTemplateValidater().get("关联").toString());
        // 读到表头最后一行即停止：主sheet前5行，其他sheet前4行，不相干的sheet只读首行
        assertEquals("[主0, 主1, 主4, 关联0, 关联3, 说明0]", seen.toString());
    }

    /** 模板校验不通过时的错误信息 */
    private static String refusal(String tpl, File file) throws Exception {
        try {
            ImportExample.importFile(tpl, file, true, -1L, new HashMap<>());
        } catch (KDBizException e) {
            // The refusal text is the KDBizException message, including its trailing newline.
            return e.getMessage();
        }
        fail("imported");
        // fail throws, so this return never runs.
        return null;
    }

    private static File lc1(String... fields) throws Exception {
        // There is no entry key and no data rows, so only the header checks can refuse the file.
        return TestWorkbooks.write("lc_importtest1", "lc_importtest1", fields, 99, null, new Object[0][]);
    }

    @Test
    public void uploadedFileNotFittingTheTemplateIsRefused() throws Exception {
        // Related records are counted first, to prove below that a refused file saves nothing.
        int related = BusinessDataServiceHelper.load("lc_importtest2", "", null).length;
        String[] fields = {"number", "name.zh_CN", "mainnumber"};
        // Both sheets declare lc_importtest2, which is not the entity of template
        // lc_importtest1_mems.
        File wrongEntity = TestWorkbooks.write("lc_importtest1", new String[][]{{"lc_importtest2", null, null},
                {"lc_importtest2", null, null}}, new String[][]{fields, fields}, new Object[][][]{{{"TV-01", "甲", "X"}},
                {{"TV-02", "乙", "TV-01"}}});
        assertEquals("系统检测到上传文件不属于当前页面对应的导入模板，请使用正确的导入模板。\n", refusal("lc_importtest1_mems", wrongEntity));
        assertEquals(related, BusinessDataServiceHelper.load("lc_importtest2", "", null).length);
        // The field row is index 4, and the message counts rows from 1, so it says row 5.
        assertEquals("系统中未检测到“导入测试”Sheet页第5行的必填字段“number”，请检查上传文件。\n",
                refusal("lc_importtest1_new", lc1("name.zh_CN", "textfield")));
        // Unknown field codes are listed comma-joined, in column order.
        assertTrue(refusal("lc_importtest1_new", lc1("number", "nosuch", "controlFlag")).contains("第5行中的“nosuch,controlFlag”字段编码"));
        // 模板插件 DemoImportPlugin 指定 controlFlag、cusfield 两列不校验
        File demo = TestWorkbooks.write("kdtest_00042laotan_demo", "kdtest_00042laotan",
                new String[]{"number", "controlFlag", "cusfield"}, 99, null, new Object[][]{{"TV-03", "Y", "c"}});
        // 另有一张首两行为空的说明sheet：没有实体，不导入也不校验
        try (InputStream in = new FileInputStream(demo); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            // Rows 0 and 1 of this sheet stay empty, so it has no entity row.
            Sheet notes = wb.createSheet("说明");
            notes.createRow(2).createCell(0).setCellValue("说明");
            notes.createRow(3).createCell(0).setCellValue("whatever");
            notes.createRow(4).createCell(0).setCellValue("数据");
            try (FileOutputStream out = new FileOutputStream(demo)) {
                wb.write(out);
            }
        }
        assertEquals(1, ImportExample.importFile("kdtest_00042laotan_demo", demo, true, -1L, new HashMap<>()).getInt("sucamount"));
    }

    @Test
    public void templateCheckHelpersFollowTheirRules() {
        new Checker().run();
    }

    /** 经子类调用模板校验的辅助方法 */
    private static class Checker extends AbstractTemplateValidator {
        void run() {
            // addErrMsg empties errs after every call. Type "2" writes one must-fill message with
            // all fields comma-joined.
            StringBuilder msg = new StringBuilder();
            List<String> errs = new ArrayList<>(Arrays.asList("a", "b"));
            addErrMsg("2", msg, "S1", 5, errs);
            assertTrue(msg.toString(), msg.toString().contains("“S1”Sheet页第5行的必填字段“a,b”"));
            assertTrue(errs.isEmpty());
            errs.addAll(Arrays.asList("x", "y"));
            // Type "1" names x alone. It must also empty the list, or the type "2" call below
            // would change the length.
            addErrMsg("1", msg, "S1", 2, errs);
            assertTrue(msg.toString(), msg.toString().contains("编码“x”") && !msg.toString().contains("x,y"));
            int length = msg.length();
            addErrMsg("2", msg, "S1", 6, errs);
            errs.add("z");
            // Type "99" adds nothing to msg, but still clears the list.
            addErrMsg("99", msg, "S1", 6, errs);
            assertEquals(length, msg.length());
            assertTrue(errs.isEmpty());

            // Suffixes: number, name and id give "." plus the code, number_name gives "", and on
            // the multilingual name field id gives ".zh_CN".
            IDataEntityProperty bd = getBDFields("lc_importtest1").get(0);
            IDataEntityProperty name = MetadataServiceHelper.getDataEntityType("lc_importtest1")
                    .getAllFields().get("name");
            assertEquals(".number", getFieldSuffix("number", bd));
            assertEquals(".name", getFieldSuffix("name", bd));
            assertEquals(".id", getFieldSuffix("id", bd));
            assertEquals("", getFieldSuffix("number_name", bd));
            assertEquals(".zh_CN", getFieldSuffix("id", name));

            // An empty suffix counts "org.number" but not "org_id". ".number" counts the bare
            // "org" but not "org.number". A null list gives false.
            assertFalse(hasMustFillFieldContains("", Arrays.asList("org_id"), "org"));
            assertTrue(hasMustFillFieldContains("", Arrays.asList("org.number"), "org"));
            assertFalse(hasMustFillFieldContains(".number", Arrays.asList("org.number"), "org"));
            assertTrue(hasMustFillFieldContains(".number", Arrays.asList("org"), "org"));
            assertFalse(hasMustFillFieldContains(".number", null, "org"));

            List<IDataEntityProperty> bds = getBDFields("lc_importtest1");
            List<String> head = Arrays.asList("textfield", "name");
            List<String> non = Arrays.asList("parent");
            // simplebd.name is false with "number" and true with "number_name". name.zh_CN depends
            // on the property passed. parent_pid (listed in non) and textfield_tag (in head) are
            // false, and an unlisted "other" is true.
            assertFalse(hasReversalContains(non, bds, "number", head, "simplebd.name", null));
            assertTrue(hasReversalContains(non, bds, "number_name", head, "simplebd.name", null));
            assertFalse(hasReversalContains(non, bds, "number", head, "name.zh_CN", name));
            assertTrue(hasReversalContains(non, bds, "number", head, "name.zh_CN", bd));
            assertFalse(hasReversalContains(non, bds, "number", head, "parent_pid", null));
            assertFalse(hasReversalContains(non, bds, "number", head, "textfield_tag", null));
            assertTrue(hasReversalContains(non, bds, "number", head, "other", null));
        }
    }
}
