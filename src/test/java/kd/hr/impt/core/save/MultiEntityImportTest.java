/*
 * Imports single-sheet workbooks whose columns span up to four entities and checks how each bill's
 * parts are saved, linked, rolled back or saved outside the transaction. importRows builds the
 * entity and field rows pair by pair and imports them with RecordingPlugin. The plugin asks for a
 * synchronous custom save and records the thread of each save callback and the entity list of each
 * rollback in a shared static list, which clearEvents empties before every test. stored and one
 * load records by number.
 */
package kd.hr.impt.core.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.plugin.AfterDbTanRollbackEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.TestWorkbooks;
import kd.hr.impt.example.ImportExample;

import org.junit.Before;
import org.junit.Test;

/**
 * 多实体单页签模板：各实体按顺序在一个事务中入库并按关联字段关联，整单回滚，事务外实体，自定义入库
 */
public class MultiEntityImportTest {

    /**
     * The order fixes the column order; importRows uses the first entityCount of them.
     */
    private static final String[] ENTITIES = {"lc_importtest1", "lc_importtest2", "lc_importtest3", "lc_importkuaku"};

    /** 测试插件：设置同步的自定义入库参数（仅串行模式生效），记录调用操作的线程与回滚事件 */
    public static class RecordingPlugin implements HRImportPlugin {
        /**
         * Static, and copy-on-write because callbacks may run on import threads while the test
         * reads it.
         */
        static final List<String> EVENTS = new CopyOnWriteArrayList<>();

        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            CustomInstoreParam param = new CustomInstoreParam();
            param.setSync(true);
            args.setCustomInstoreParam(param);
        }

        @Override
        public void beforeCallOperation(BeforeCallOperationEventArgs args) {
            EVENTS.add(Thread.currentThread().getName());
        }

        @Override
        public void afterDbTanRollback(AfterDbTanRollbackEventArgs args) {
            // Records e.g. "rollback[lc_importtest1, lc_importtest2, lc_importtest3]", the list
            // format the rollback test looks for.
            EVENTS.add("rollback" + args.getHasCallOpEntitys());
        }
    }

    @Before
    public void clearEvents() {
        RecordingPlugin.EVENTS.clear();
    }

    /** 各行为前 entityCount 个实体的 编码、名称 两列（主实体多一列文本） */
    private static DynamicObject importRows(String tpl, int entityCount, boolean concurrent, Object[][] rows) throws Exception {
        // With entityCount 3: entities lc_importtest1, null, null, lc_importtest2, null,
        // lc_importtest3, null over fields number, name.zh_CN, textfield, number, name.zh_CN,
        // number, name.zh_CN, so seven columns, a null marking a column of the entity to its left.
        List<String> ents = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < entityCount; i++) {
            ents.add(ENTITIES[i]);
            ents.add(null);
            fields.add("number");
            fields.add("name.zh_CN");
            if (i == 0) {
                ents.add(null);
                fields.add("textfield");
            }
        }
        // One sheet only, and through this overload every value is written as text.
        File file = TestWorkbooks.write("lc_importtest1", new String[][]{ents.toArray(new String[0])},
                new String[][]{fields.toArray(new String[0])}, new Object[][][]{rows});
        Map<String, Object> extra = new HashMap<>();
        extra.put("importPlugin", RecordingPlugin.class.getName());
        return ImportExample.importFile(tpl, file, concurrent, -1L, extra);
    }

    private static List<DynamicObject> stored(String entity, String number) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("number", "=", number)});
        return Arrays.asList(objs);
    }

    private static DynamicObject one(String entity, String number) {
        List<DynamicObject> objs = stored(entity, number);
        return objs.isEmpty() ? null : objs.get(0);
    }

    @Test
    public void storesEachPartOfEveryBillLinkedToItsMainRecord() throws Exception {
        DynamicObject task = importRows("lc_importtest1_mess", 3, true, new Object[][]{
                {"MT1-01", "主一", "t1", "MT2-01", "二一", "MT3-01", "三一"},
                {"MT1-02", "主二", "t2", "MT2-02", "二二", "MT3-02", "三二"}});
        assertEquals("SUCCESS", task.getString("result"));
        assertEquals(2, task.getInt("sucamount"));
        for (String n : new String[]{"01", "02"}) {
            DynamicObject main = one("lc_importtest1", "MT1-" + n);
            // The second entity links by the main bill's number in mainnumber, the third by a
            // reference to the main record in test1.
            assertEquals("MT1-" + n, one("lc_importtest2", "MT2-" + n).getString("mainnumber"));
            assertEquals(main.getPkValue(), one("lc_importtest3", "MT3-" + n).getDynamicObject("test1").getPkValue());
        }
    }

    @Test
    public void billWithOnlyItsMainPartDoesNotDropThePartsOfOtherBills() throws Exception {
        // The first bill fills only the main columns, so it has no second or third part.
        importRows("lc_importtest1_mess", 3, true, new Object[][]{
                {"MT1-41", "主一", "t1"},
                {"MT1-42", "主二", "t2", "MT2-42", "二二", "MT3-42", "三二"}});
        assertTrue(one("lc_importtest1", "MT1-41") != null && one("lc_importtest2", "MT2-42") != null
                && one("lc_importtest3", "MT3-42") != null);
    }

    @Test
    public void partFailingInSaveRollsBackItsWholeBillOnly() throws Exception {
        DynamicObject task = importRows("lc_importtest1_mess", 3, true, new Object[][]{
                {"MT1-11", "主一", "t1", "MT2-11", "二一", "MT3-11", "三一"},
                {"MT1-12", "主二", "t2", "MT2-12", "二二", "M3-EXIST", "三二"}});
        assertEquals("FAIL", task.getString("result"));
        assertEquals(1, task.getInt("sucamount"));
        assertTrue(one("lc_importtest1", "MT1-11") != null && one("lc_importtest3", "MT3-11") != null);
        assertNull(one("lc_importtest1", "MT1-12"));
        assertNull(one("lc_importtest2", "MT2-12"));
        assertEquals(1, stored("lc_importtest3", "M3-EXIST").size());
        assertTrue(RecordingPlugin.EVENTS.contains("rollback[lc_importtest1, lc_importtest2, lc_importtest3]"));
        String log = task.getString("datavalidlog");
        // Only row "8", the second data row, is logged; the first bill's row "7" is not.
        assertTrue(log, log.contains("\"8\"") && log.contains("M3-EXIST") && !log.contains("\"7\""));
    }

    @Test
    public void excludedEntityIsSavedOutsideTheTransaction() throws Exception {
        // Four entities; lc_importkuaku is saved apart from the transaction holding the other
        // three.
        DynamicObject task = importRows("lc_importtest1_messkuaku", 4, true, new Object[][]{
                {"MT1-21", "主一", "t1", "MT2-21", "二一", "MT3-21", "三一", "MK-EXIST", "跨库"}});
        // The bill counts as failed even though its three transactional parts stay saved.
        assertEquals(0, task.getInt("sucamount"));
        assertTrue(task.getString("datavalidlog").contains("MK-EXIST"));
        // 跨库实体失败不回滚事务中已提交的各实体
        assertTrue(one("lc_importtest1", "MT1-21") != null && one("lc_importtest2", "MT2-21") != null
                && one("lc_importtest3", "MT3-21") != null);
        assertEquals(1, stored("lc_importkuaku", "MK-EXIST").size());
        // No rollback event is recorded, since the failure came after the transaction committed.
        assertTrue(RecordingPlugin.EVENTS.stream().noneMatch(e -> e.startsWith("rollback")));
    }

    @Test
    public void serialImportWithSyncCustomParamStoresThroughCustomDispatcher() throws Exception {
        // Serial mode, where the plugin's synchronous custom save parameter applies.
        DynamicObject task = importRows("lc_importtest1_mess", 3, false, new Object[][]{
                {"MT1-31", "主一", "t1", "MT2-31", "二一", "MT3-31", "三一"},
                {"MT1-32", "主二", "t2", "MT2-32", "二二", "MT3-32", "三二"}});
        assertEquals("SUCCESS", task.getString("result"));
        assertTrue(one("lc_importtest3", "MT3-32") != null && one("lc_importtest2", "MT2-31") != null);
        List<String> threads = RecordingPlugin.EVENTS;
        // Two save callbacks, both on one thread whose name begins with CustomInstoreDispatcher.
        assertEquals(2, threads.size());
        assertEquals(1, new HashSet<>(threads).size());
        assertTrue(threads.get(0), threads.get(0).startsWith(CustomInstoreDispatcher.class.getSimpleName()));
    }
}
