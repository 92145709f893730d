/*
 * Imports lc_importtest1 and lc_importtest4 bills concurrently and checks which bills each
 * validation rule refuses, by the message text found in datavalidlog. Most tests put a refused
 * bill first and a valid bill after it, and assertFirstRefused checks that only the first fails
 * and stays unsaved. Permission and assignment records a test needs are saved through record,
 * which remembers them in saved so that deleteRecords removes them after every test. The last test
 * registers Probe handlers through a plugin and reads the shared RUN list to check the order in
 * which they run around the built-in validators.
 */
package kd.hr.impt.core.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.TestWorkbooks;
import kd.hr.impt.example.ImportExample;

import org.junit.After;
import org.junit.Test;

/**
 * 校验规则：基础资料匹配、字段权限、数据规则、受控基础资料，以及插件校验器相对内置校验器的顺序。
 * 权限等替身记录由测试存入，结束后删除
 */
public class ValidationRulesTest {

    /**
     * Filled by Probe handlers, which the framework builds through a plugin given by class name;
     * static so the test can read it, and cleared by the test that uses it.
     */
    private static final List<String> RUN = new CopyOnWriteArrayList<>();

    /**
     * Per-instance, so it only holds what the current test saved, since JUnit creates a new
     * instance for each test method.
     */
    private final Map<String, List<Object>> saved = new HashMap<>();

    @After
    public void deleteRecords() {
        // Runs one delete per entity, with an id-in filter over everything recorded for that
        // entity.
        saved.forEach((entity, ids) -> BusinessDataServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ids)}));
    }

    /**
     * Arguments alternate field name and value, so an odd count throws at keyValues[i + 1]. The
     * first element returned by save is kept under its entity for deleteRecords.
     */
    private void record(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        saved.computeIfAbsent(entity, k -> new ArrayList<>()).add(BusinessDataServiceHelper.save(new DynamicObject[]{obj})[0]);
    }

    /**
     * Fields come as one comma-separated string. With no entry entity, each row is one bill
     * carrying its own number. Import is always concurrent.
     */
    private static DynamicObject run(String tpl, Map<String, Object> extra, String fields, Object[]... rows) throws Exception {
        File file = TestWorkbooks.write(tpl, "lc_importtest1", fields.split(","), 99, null, rows);
        return ImportExample.importFile(tpl, file, true, -1L, extra);
    }

    private static DynamicObject stored(String number) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("lc_importtest1", "", new QFilter[]{new QFilter("number", "=", number)});
        return objs.length == 0 ? null : objs[0];
    }

    /** 第一张单据带着规则的提示失败且未入库，其余单据入库 */
    private static void assertFirstRefused(DynamicObject task, String message, String... numbers) {
        // Exactly one bill fails, and every other number passed in is counted as a success.
        assertEquals(1, task.getInt("failamount"));
        assertEquals(numbers.length - 1, task.getInt("sucamount"));
        String rowErrors = task.getString("datavalidlog");
        // Both the "7" key text and the rule's message must appear in the log, which is printed
        // when the check fails.
        assertTrue(rowErrors, rowErrors.contains("\"7\":{") && rowErrors.contains(message));
        // The refused bill must not be stored, and each later number must be, with the number as
        // the assertion message.
        assertNull(stored(numbers[0]));
        for (int i = 1; i < numbers.length; i++) {
            assertNotNull(numbers[i], stored(numbers[i]));
        }
    }

    @Test
    public void basedataGivenByAnUnknownIdIsNotFound() throws Exception {
        // Id 109 matches no lc_simplebd record, while 102 does and is kept as simplebd.id.
        DynamicObject task = run("lc_importtest1_bdid", new HashMap<>(), "number,name.zh_CN,simplebd.id",
                new Object[]{"H9T-NF1", "甲", 109}, new Object[]{"H9T-NF2", "乙", 102});
        assertFirstRefused(task, "字段维护的“109”未在系统中匹配到", "H9T-NF1", "H9T-NF2");
        assertEquals(102L, stored("H9T-NF2").getLong("simplebd.id"));
    }

    @Test
    public void basedataNumberAndNameInOneColumnAreMatchedTogether() throws Exception {
        // One column holds a number and a name joined by ##, and both must match the same record:
        // B01 with 基础二 fails, while B02 with 基础二 resolves to id 102.
        DynamicObject task = run("lc_importtest1_bdnumname", new HashMap<>(), "number,name.zh_CN,simplebd",
                new Object[]{"H9T-NN1", "甲", "B01##基础二"}, new Object[]{"H9T-NN2", "乙", "B02##基础二"});
        assertFirstRefused(task, "字段维护的“B01##基础二”未在系统中匹配到", "H9T-NN1", "H9T-NN2");
        assertEquals(102L, stored("H9T-NN2").getLong("simplebd.id"));
    }

    @Test
    public void dynamicDefaultOfAnUnmatchedBasedataFailsOnlyItsBill() throws Exception {
        // The unmatched B99 fails only its own bill. Bill 2 takes number2 from its basedata B02,
        // which is X-02, and textfield from the template default.
        DynamicObject task = run("lc_importtest1_defval", new HashMap<>(), "number,name.zh_CN,simplebd.number",
                new Object[]{"H9T-DV1", "甲", "B99"}, new Object[]{"H9T-DV2", "乙", "B02"});
        assertFirstRefused(task, "字段维护的“B99”未在系统中匹配到", "H9T-DV1", "H9T-DV2");
        assertEquals("X-02", stored("H9T-DV2").getString("number2"));
        assertEquals("模板默认文本", stored("H9T-DV2").getString("textfield"));
    }

    @Test
    public void basedataNameOfSeveralRecordsIsRefused() throws Exception {
        // The name 基础二 matches more than one record and is refused, while 基础一 matches one.
        DynamicObject task = run("lc_importtest1_bdname", new HashMap<>(), "number,name.zh_CN,simplebd.name",
                new Object[]{"H9T-SM1", "甲", "基础二"}, new Object[]{"H9T-SM2", "乙", "基础一"});
        assertFirstRefused(task, "字段维护的“基础二”在系统中匹配到多条数据", "H9T-SM1", "H9T-SM2");
    }

    @Test
    public void cellOfAFieldTheUserMayNotWriteIsRefused() throws Exception {
        // Field control for user 1 on textfield: bill 1 fills textfield and is refused with a
        // message naming column C, while bill 2 leaves it empty and passes.
        record("perm_fieldcontrol", "user", 1L, "entity", "lc_importtest1", "field", "textfield", "mode", "write");
        DynamicObject task = run("lc_importtest1_perm", new HashMap<>(), "number,name.zh_CN,textfield",
                new Object[]{"H9T-FC1", "甲", "t"}, new Object[]{"H9T-FC2", "乙"});
        assertFirstRefused(task, "没有第C列“列textfield”字段的导入权限", "H9T-FC1", "H9T-FC2");
    }

    @Test
    public void billOutsideTheDataRuleOfNewIsRefused() throws Exception {
        // A data rule for the new operation: bill 1 has textfield ok but simplebd B02, so it falls
        // outside the rule; bill 2 meets both conditions.
        record("perm_datarule", "user", 1L, "entity", "lc_importtest1", "optype", "new",
                "rule", "textfield = 'ok' and simplebd.number = 'B01'");
        DynamicObject task = run("lc_importtest1_perm", new HashMap<>(), "number,name.zh_CN,textfield,simplebd.number",
                new Object[]{"H9T-DR1", "甲", "ok", "B02"}, new Object[]{"H9T-DR2", "乙", "ok", "B01"});
        assertFirstRefused(task, "没有权限导入该行数据", "H9T-DR1", "H9T-DR2");
    }

    @Test
    public void controlledBasedataAndOrgFunctionAreCheckedAgainstTheBillOrg() throws Exception {
        // Assigns lc_simplebd 101 to org 1 and 102 to org 2, and gives org 1 the function 07 for
        // this entity. The log must name B02 in column C and ORG02 in column D. The first two
        // bills are not stored, and the third, with B01 under ORG01, is saved with org id 1.
        record("bd_assign", "entity", "lc_simplebd", "org", 1L, "dataid", 101L);
        record("bd_assign", "entity", "lc_simplebd", "org", 2L, "dataid", 102L);
        record("perm_orgfunc", "org", 1L, "bizfunction", "07", "entity", "lc_importtest1");
        DynamicObject task = run("lc_importtest1_perm", new HashMap<>(), "number,name.zh_CN,simplebd.number,org.number",
                new Object[]{"H9T-CB1", "甲", "B02", "ORG01"}, new Object[]{"H9T-CB2", "乙", "B02", "ORG02"},
                new Object[]{"H9T-CB3", "丙", "B01", "ORG01"});
        assertEquals(2, task.getInt("failamount"));
        String rowErrors = task.getString("datavalidlog");
        assertTrue(rowErrors, rowErrors.contains("没有第C列“列simplebd.number”字段的“B02”数据维护权限"));
        assertTrue(rowErrors, rowErrors.contains("没有第D列“列org.number”字段的“ORG02”数据维护权限"));
        assertNull(stored("H9T-CB1"));
        assertNull(stored("H9T-CB2"));
        assertEquals(1L, stored("H9T-CB3").getLong("org.id"));
    }

    @Test
    public void mainOrgLeftBlankOutsideThePermittedOrgsIsRefused() throws Exception {
        // User 1 may use only org 1. Bill 1 leaves the main org blank and is refused with a
        // message naming column C, while bill 2 gives ORG01 and is saved.
        record("perm_userorg", "user", 1L, "entity", "lc_importtest1", "org", 1L);
        DynamicObject task = run("lc_importtest1_perm", new HashMap<>(), "number,name.zh_CN,org.number",
                new Object[]{"H9T-MB1", "甲"}, new Object[]{"H9T-MB2", "乙", "ORG01"});
        assertFirstRefused(task, "没有第C列“列org.number”字段的", "H9T-MB1", "H9T-MB2");
    }

    @Test
    public void mainOrgOfSeveralRecordsNarrowedByPermissionIsAccepted() throws Exception {
        // A second org also numbered ORG01 makes that number match two records. The user's
        // permitted org 1 narrows it to one, so bill 2 is saved with org id 1, while ORG02 lies
        // outside the permission.
        record("bos_org", "number", "ORG01", "name", "总部二", "status", "C", "enable", "1");
        record("perm_userorg", "user", 1L, "entity", "lc_importtest1", "org", 1L);
        DynamicObject task = run("lc_importtest1_perm", new HashMap<>(), "number,name.zh_CN,org.number",
                new Object[]{"H9T-MO1", "甲", "ORG02"}, new Object[]{"H9T-MO2", "乙", "ORG01"});
        assertFirstRefused(task, "没有第C列“列org.number”字段的“ORG02”数据维护权限", "H9T-MO1", "H9T-MO2");
        assertEquals(1L, stored("H9T-MO2").getLong("org.id"));
    }

    @Test
    public void mainOrgGivenByIdWithoutTheOrgFunctionIsRefused() throws Exception {
        // Only org 1 has the org function, so a bill whose main org is given as id 2 must be
        // refused; only the message for column C is checked.
        record("perm_orgfunc", "org", 1L, "bizfunction", "07", "entity", "lc_importtest1");
        DynamicObject task = run("lc_importtest1_perm", new HashMap<>(), "number,name.zh_CN,org.id",
                new Object[]{"H9T-OI1", "甲", 2});
        String rowErrors = task.getString("datavalidlog");
        assertTrue(rowErrors, rowErrors.contains("没有第C列“列org.id”字段的"));
    }

    @Test
    public void dataRuleChecksABillWhoseEntryHasNoRows() throws Exception {
        // With the rule textfield = 'ok', the plugin empties each bill's entry, so the rule must
        // still judge bills with no entry rows: no is refused and ok is saved.
        record("perm_datarule", "user", 1L, "entity", "lc_importtest1", "optype", "new", "rule", "textfield = 'ok'");
        Map<String, Object> extra = new HashMap<>();
        extra.put("importPlugin", NoEntryRowsPlugin.class.getName());
        DynamicObject task = run("lc_importtest1_perm", extra, "number,name.zh_CN,textfield",
                new Object[]{"H9T-ER1", "甲", "no"}, new Object[]{"H9T-ER2", "乙", "ok"});
        assertFirstRefused(task, "没有权限导入该行数据", "H9T-ER1", "H9T-ER2");
    }

    /** 单据的分录没有行 */
    public static class NoEntryRowsPlugin implements HRImportPlugin {
        @Override
        public void afterParseBillData(AfterParseBillDataEventArgs args) {
            // Replaces the parsed entry collection of the bill with an empty JSON array after
            // parsing, so validation sees no entry rows.
            args.getData().getData().getJSONObject("lc_importtest1").put("entryentity", new JSONArray());
        }
    }

    /** lc_importtest4：第一张单据的值未匹配到而失败，返回入库的单据 */
    private static DynamicObject[] runBill4(String tpl, String field, Object[]... rows) throws Exception {
        // Writes lc_importtest4 bills keyed by billno and requires the first row's third value to
        // be reported as unmatched. It then loads the stored bills of the first two rows, so the
        // rows must number at least two, and a result of length 1 means only one was saved.
        File file = TestWorkbooks.write(tpl, "lc_importtest4", new String[]{"billno", "name.zh_CN", field}, 99, null, rows);
        DynamicObject task = ImportExample.importFile(tpl, file, true, -1L, new HashMap<>());
        String rowErrors = task.getString("datavalidlog");
        assertTrue(rowErrors, rowErrors.contains("\"7\":{") && rowErrors.contains("“" + rows[0][2] + "”未在系统中匹配到"));
        return BusinessDataServiceHelper.load("lc_importtest4", "", new QFilter[]{new QFilter("billno", "in",
                Arrays.asList(rows[0][0], rows[1][0]))});
    }

    @Test
    public void historyBasedataTakesItsCurrentVersion() throws Exception {
        // H01：旧版本401、当前版本402；H02只在旧版本中（当前版本已改编码）
        DynamicObject[] saved = runBill4("lc_importtest4_hisbd", "hisbd.number",
                new Object[]{"H9T-HS1", "甲", "H02"}, new Object[]{"H9T-HS2", "乙", "H01"});
        // H02 exists only in the old version and is refused, while H01 resolves to its current
        // version, 402.
        assertEquals(1, saved.length);
        assertEquals("H9T-HS2", saved[0].getString("billno"));
        assertEquals(402L, saved[0].getLong("hisbd.id"));
    }

    @Test
    public void referenceBillIsMatchedByItsBillNumber() throws Exception {
        // The refbill column holds a bill number: R4-99 matches nothing, while R4-01 resolves to
        // id 4001.
        DynamicObject[] saved = runBill4("lc_importtest4_refbill", "refbill",
                new Object[]{"H9T-RB1", "甲", "R4-99"}, new Object[]{"H9T-RB2", "乙", "R4-01"});
        assertEquals(1, saved.length);
        assertEquals("H9T-RB2", saved[0].getString("billno"));
        assertEquals(4001L, saved[0].getLong("refbill.id"));
    }

    @Test
    public void pluginHandlersRunBeforeOrAfterTheBuiltInOfTheirKey() throws Exception {
        RUN.clear();
        Map<String, Object> extra = new HashMap<>();
        extra.put("importPlugin", OrderPlugin.class.getName());
        // One bill with an empty number, so the must-fill check fails it. The name 基础一 matches one
        // record, so the existence check can write its id.
        DynamicObject task = run("lc_importtest1_bdname", extra, "number,name.zh_CN,simplebd.name", new Object[]{null, "甲", "基础一"});
        assertEquals(1, task.getInt("failamount"));
        // 自定义校验器包在全部内置校验器外（存在性校验写入基础资料id），必录校验器的前后为同键的插件校验器
        assertEquals("[customBefore errors:0 id:false, mustBefore errors:0 id:false, mustAfter errors:1 id:false, "
                + "customAfter errors:1 id:true]", RUN.toString());
    }

    public static class OrderPlugin implements HRImportPlugin {
        @Override
        public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
            args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new Probe("customAfter", ValidatorOrderEnum.AFTER));
            args.setValidator(ValidatorEnum.MUST_FILL_IN_VALIDATOR, new Probe("mustAfter", ValidatorOrderEnum.AFTER));
            args.setValidator(ValidatorEnum.MUST_FILL_IN_VALIDATOR, new Probe("mustBefore", ValidatorOrderEnum.BEFORE));
            args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new Probe("customBefore", ValidatorOrderEnum.BEFORE));
        }
    }

    /** 记录执行时导入日志中的行错误数，以及基础资料是否已匹配到id */
    static class Probe extends AbstractValidateHandler {
        private final String name;
        private final ValidatorOrderEnum role;

        Probe(String name, ValidatorOrderEnum role) {
            this.name = name;
            this.role = role;
        }

        /**
         * Tells the framework whether this handler runs before or after the built-in validator of
         * the key it was registered under.
         */
        @Override
        public ValidatorOrderEnum setValidatorRole() {
            return role;
        }

        @Override
        public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
            // Row errors are a map of maps, so the sum counts individual error entries across all
            // rows at the moment this handler runs.
            int errors = importLog.getRowErrors().values().stream().mapToInt(Map::size).sum();
            // Reads the first bill's simplebd JSON; a present id means the basedata has already
            // been resolved. This assumes the bill has a simplebd object.
            JSONObject simplebd = billDataList.get(0).getData().getJSONObject("lc_importtest1").getJSONObject("simplebd");
            RUN.add(name + " errors:" + errors + " id:" + simplebd.containsKey("id"));
        }
    }
}
