package kd.hr.impt.core.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.TestWorkbooks;
import kd.hr.impt.example.ImportExample;

import org.junit.Test;

/**
 * 用户终止导入，以及导入结束后保存在任务上的性能日志
 */
public class StopImportTest {

    /** 导入前已有的线程：检查时只看本次导入新建的线程 */
    private Set<Thread> before;

    private DynamicObject importBills(String prefix, int count, long stopAfterMs) throws Exception {
        Object[][] rows = new Object[count][];
        for (int i = 0; i < count; i++) {
            rows[i] = new Object[]{prefix + i, "名" + i, "t", 1, null, null, null, "甲", "B01", "e", 1};
        }
        File file = TestWorkbooks.write("lc_importtest1", "lc_importtest1", TestWorkbooks.LC1_FIELDS, 9, "entryentity", rows);
        before = new HashSet<>(Thread.getAllStackTraces().keySet());
        return ImportExample.importFile("lc_importtest1_new", file, false, stopAfterMs, new HashMap<>());
    }

    /**
     * 本次导入新建的线程（导入池名含traceId，各环节子池名含任务id）在数秒内全部结束，不等Monitor的超时
     */
    private void assertImportThreadsEnded(DynamicObject task, JSONObject perfLog) throws InterruptedException {
        String traceId = perfLog.getJSONObject("trace").getJSONObject("other").getString("traceId");
        String taskId = task.getPkValue() + "-";
        List<String> alive = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            alive = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)).map(Thread::getName)
                    .filter(n -> n.contains(traceId) || n.contains(taskId)).collect(Collectors.toList());
            if (alive.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
        assertTrue("still running: " + alive, alive.isEmpty());
    }

    @Test
    public void userStopEndsTheImportAsTerminated() throws Exception {
        long begin = System.currentTimeMillis();
        DynamicObject task = importBills("ST9-", 10000, 0L);
        assertTrue(System.currentTimeMillis() - begin < 30_000L);
        assertEquals("TERMINATED", task.getString("status"));
        assertNotNull(task.get("inttime"));
        assertTrue(task.getInt("sucamount") < 10000);
        String status = HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(String.valueOf(task.getPkValue()),
                ImportCacheKeyType.IMPORT, "status"), String.class);
        assertEquals("stop", status);
        assertEquals("[]", task.getString("systemerrlog"));
        JSONObject perfLog = JSON.parseObject(task.getString("performancelog"));
        assertEquals(Boolean.TRUE, perfLog.getJSONObject("trace").getJSONObject("other").getBoolean("userHasTerminator"));
        assertImportThreadsEnded(task, perfLog);
    }

    @Test
    public void performanceLogIsSavedWithItsParts() throws Exception {
        DynamicObject task = importBills("PL9-", 300, -1L);
        assertEquals("FINISHED", task.getString("status"));
        JSONObject perfLog = JSON.parseObject(task.getString("performancelog"), Feature.OrderedField);
        assertEquals(Arrays.asList("trace", "performance", "exiValiPerf", "sampling"), new ArrayList<>(perfLog.keySet()));
        assertEquals(300, perfLog.getJSONObject("trace").getJSONObject("billCount").getIntValue("successedBillCount"));
        JSONObject expense = perfLog.getJSONObject("performance").getJSONObject("totalExpense");
        for (String stage : Arrays.asList("Parser", "DataValidateManager_validate", "callOperation_lc_importtest1", "total")) {
            assertTrue(stage + " in " + expense, expense.containsKey(stage));
        }
        assertTrue(perfLog.getJSONObject("performance").getJSONObject("averageExpense").containsKey("DataValidateManager_validate"));
        assertTrue(perfLog.getJSONObject("exiValiPerf").containsKey("totalExpense"));
        assertTrue(perfLog.getJSONObject("sampling").containsKey("sampling"));
        assertImportThreadsEnded(task, perfLog);
    }
}
