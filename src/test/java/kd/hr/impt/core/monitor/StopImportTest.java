/*
 * Tests stopping an import and the performance log saved on the task. importBills builds count
 * one-row bills with a number prefix, records the threads alive beforehand in before and imports
 * under lc_importtest1_new, optionally with a plugin. assertImportThreadsEnded then polls for new
 * threads whose names carry the trace id or the task id. StopWhenStoreIsBehind sets the cached
 * status to stop from inside the save callback once an upstream thread is blocked on the queue.
 * The progress test calls Progresser.computeProgress directly on a hand-built context.
 */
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
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.TestWorkbooks;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.Parser;
import kd.hr.impt.example.ImportExample;

import org.junit.Test;

/**
 * 用户终止导入，以及导入结束后保存在任务上的性能日志
 */
public class StopImportTest {

    /** 导入前已有的线程：检查时只看本次导入新建的线程 */
    private Set<Thread> before;

    /**
     * 入库挡住，直到导入主线程收到终止；待入库队列积满、上游等在入队上时，与页面的终止按钮一样把缓存状态置为stop
     */
    public static class StopWhenStoreIsBehind implements HRImportPlugin {
        @Override
        public void beforeCallOperation(BeforeCallOperationEventArgs args) {
            // The wait is capped at 30 seconds so a stuck import cannot hold the save thread
            // forever.
            long deadline = System.currentTimeMillis() + 30_000L;
            while (anyThreadIn("ImportStart.start") && System.currentTimeMillis() < deadline) {
                // Both names must occur in one thread's stack: a thread inside ImportQueue.put
                // called from validation or from the save dispatcher, i.e. blocked on the full
                // queue.
                if (anyThreadIn("ImportQueue.put", "DataValidateManager.validateGroup")
                        || anyThreadIn("ImportQueue.put", "TempStoreDispatcher.call")) {
                    // Writes "stop" under the status key of the running task, the value checked
                    // later as the stop signal.
                    HRAppCache.get("hies").put(runningTaskCachePath("status"), "stop");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and lets the save go on.
                    return;
                }
            }
        }
    }

    private static boolean anyThreadIn(String... methods) {
        // Frames match by suffix of class plus method, so kd...ImportQueue.put matches
        // "ImportQueue.put"; every given method must appear in the same stack, in any order.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(methods).allMatch(method ->
                Arrays.stream(stack).anyMatch(frame -> (frame.getClassName() + '.' + frame.getMethodName()).endsWith(method))));
    }

    /** 示例每次导入新建任务记录，运行中的为AFOOT */
    private static String runningTaskCachePath(String item) {
        // Takes the first task whose status is AFOOT; an empty result makes tasks[0] throw.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("hies_diaetask", "id",
                new QFilter[]{new QFilter("status", "=", "AFOOT")});
        return MethodUtil.getTaskCachePath(String.valueOf(tasks[0].getPkValue()), ImportCacheKeyType.IMPORT, item);
    }

    private DynamicObject importBills(String prefix, int count, boolean concurrent, long stopAfterMs, String plugin)
            throws Exception {
        Object[][] rows = new Object[count][];
        for (int i = 0; i < count; i++) {
            // Every row has a number, so each is a bill of one row with a single entry.
            rows[i] = new Object[]{prefix + i, "名" + i, "t", 1, null, null, null, "甲", "B01", "e", 1};
        }
        File file = TestWorkbooks.write("lc_importtest1", "lc_importtest1", TestWorkbooks.LC1_FIELDS, 9, "entryentity", rows);
        // The snapshot is taken after the file is written and before the import, so only threads
        // started by the import count as new.
        before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Map<String, Object> extra = new HashMap<>();
        if (plugin != null) {
            extra.put("importPlugin", plugin);
        }
        return ImportExample.importFile("lc_importtest1_new", file, concurrent, stopAfterMs, extra);
    }

    /**
     * 本次导入新建的线程（导入池名含traceId，各环节子池名含任务id）在数秒内全部结束，不等Monitor的超时
     */
    private void assertImportThreadsEnded(DynamicObject task, JSONObject perfLog) throws InterruptedException {
        String traceId = perfLog.getJSONObject("trace").getJSONObject("other").getString("traceId");
        // The trailing dash narrows matches to names where the task id is followed by a dash.
        String taskId = task.getPkValue() + "-";
        List<String> alive = new ArrayList<>();
        // Polls at most 60 times at 100 ms, giving the threads about six seconds to end.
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
        // 10000 bills in serial mode with a stop delay of 0, expected to end as TERMINATED well
        // within 30 seconds.
        DynamicObject task = importBills("ST9-", 10000, false, 0L, null);
        assertTrue(System.currentTimeMillis() - begin < 30_000L);
        assertEquals("TERMINATED", task.getString("status"));
        assertNotNull(task.get("inttime"));
        assertTrue(task.getInt("sucamount") < 10000);
        String status = HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(String.valueOf(task.getPkValue()),
                ImportCacheKeyType.IMPORT, "status"), String.class);
        assertEquals("stop", status);
        // A user stop leaves the system error log as an empty JSON array.
        assertEquals("[]", task.getString("systemerrlog"));
        JSONObject perfLog = JSON.parseObject(task.getString("performancelog"));
        assertEquals(Boolean.TRUE, perfLog.getJSONObject("trace").getJSONObject("other").getBoolean("userHasTerminator"));
        assertImportThreadsEnded(task, perfLog);
    }

    /**
     * 入库落后时终止：停止后不再提交入库批次，任务上的成功数与已入库的单据一致，等在入队上的线程随即结束
     */
    @Test
    public void billsStoredBeforeAStopAreAllCounted() throws Exception {
        // Each mode uses its own prefix so the stored bills of the two runs are counted apart.
        for (boolean concurrent : new boolean[]{true, false}) {
            String prefix = concurrent ? "SC9-" : "SS9-";
            DynamicObject task = importBills(prefix, 4000, concurrent, -1L, StopWhenStoreIsBehind.class.getName());
            assertEquals("TERMINATED", task.getString("status"));
            assertImportThreadsEnded(task, JSON.parseObject(task.getString("performancelog")));
            // Loads every lc_importtest1 number, with no filter, and counts those with this run's
            // prefix.
            long stored = Arrays.stream(BusinessDataServiceHelper.load("lc_importtest1", "number", null))
                    .filter(bill -> bill.getString("number").startsWith(prefix)).count();
            assertTrue(stored > 0 && stored < 4000);
            // The success count must equal the bills actually saved, neither more nor fewer.
            assertEquals(stored, task.getLong("sucamount"));
        }
    }

    /**
     * 解析未结束时单据总数仍在增长：进度按总行数计算，只升不降，解析结束后按单据数，结束前不到100
     */
    @Test
    public void progressNeverFallsWhileTheFileIsParsed() {
        ImportContext context = new ImportContext();
        context.setTotalRowCount(4000);
        ImportStart importStart = new ImportStart(context);
        Parser parser = new Parser(importStart);
        importStart.getWorkers().put(parser.getName(), parser);
        // 已解析、已校验、已入库的单据数，解析快于校验与入库
        int[][] counts = {{1000, 900, 800}, {3000, 1500, 1000}, {4000, 3000, 2000}, {4000, 4000, 4000}};
        List<Integer> progress = new ArrayList<>();
        for (int[] count : counts) {
            context.setTotalBillCount(count[0]);
            context.getFinishedValidateBillCount().set(count[1]);
            context.getFinishedBillCount().set(count[2]);
            // Identity comparison with the last array marks only the fourth step as parse end.
            parser.setEnd(count == counts[counts.length - 1]);
            progress.add(Progresser.computeProgress(importStart));
        }
        // Closes the pool that ImportStart created so the test leaves no threads behind.
        importStart.getPool().close();
        assertEquals(Arrays.asList(21, 31, 62, 99), progress);
    }

    @Test
    public void performanceLogIsSavedWithItsParts() throws Exception {
        DynamicObject task = importBills("PL9-", 300, false, -1L, null);
        assertEquals("FINISHED", task.getString("status"));
        // OrderedField keeps the JSON key order, which the next line checks.
        JSONObject perfLog = JSON.parseObject(task.getString("performancelog"), Feature.OrderedField);
        assertEquals(Arrays.asList("trace", "performance", "exiValiPerf", "sampling"), new ArrayList<>(perfLog.keySet()));
        assertEquals(300, perfLog.getJSONObject("trace").getJSONObject("billCount").getIntValue("successedBillCount"));
        JSONObject expense = perfLog.getJSONObject("performance").getJSONObject("totalExpense");
        // Each stage named here must have an entry in totalExpense, including the save stage for
        // lc_importtest1.
        for (String stage : Arrays.asList("Parser", "DataValidateManager_validate", "callOperation_lc_importtest1", "total")) {
            assertTrue(stage + " in " + expense, expense.containsKey(stage));
        }
        assertTrue(perfLog.getJSONObject("performance").getJSONObject("averageExpense").containsKey("DataValidateManager_validate"));
        assertTrue(perfLog.getJSONObject("exiValiPerf").containsKey("totalExpense"));
        assertTrue(perfLog.getJSONObject("sampling").containsKey("sampling"));
        assertImportThreadsEnded(task, perfLog);
    }
}
