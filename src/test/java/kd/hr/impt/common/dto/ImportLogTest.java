package kd.hr.impt.common.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.formplugin.sittest.ControlFieldMustInputValidatorHandler;

public class ImportLogTest {

    @Test
    public void keepsEveryErrorOfARowFromSeveralThreads() throws Exception {
        ImportLog importLog = new ImportLog();
        int threads = 8;
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        // The latch holds every thread until countDown, so the writes really overlap.
        CountDownLatch start = new CountDownLatch(1);
        for (int t = 0; t < threads; t++) {
            int col = t + 1;
            pool.execute(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    // An interrupted thread writes nothing, and the counts asserted below then
                    // fail.
                    return;
                }
                // A bill on rows 7..9 of "Sheet1": every thread reports a must-fill error on the
                // entry row 8, and one on the bill's first row (error line 0 means the first row).
                DataValidateServiceHelper.writeRowErrorLog(0, importLog, "Sheet1", 7, 9, 8, col, "名称" + col);
                DataValidateServiceHelper.writeRowErrorLog(0, importLog, "Sheet1", 7, 9, 0, col, "编码" + col);
                // Each thread uses its own Sheet2 row, 11 to 18, so that sheet ends with one entry
                // per thread.
                importLog.writeRowLog(new ImportRowErrorLog("Sheet2", 10 + col, 10 + col, "错误" + col, importLog));
            });
        }
        start.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));

        ConcurrentHashMap<Integer, ImportRowErrorLog> sheet1 = importLog.getRowErrors().get("Sheet1");
        assertEquals(2, sheet1.size());
        for (int row : new int[]{7, 8}) {
            ImportRowErrorLog rowLog = sheet1.get(row);
            assertEquals(7, rowLog.getStartIndex());
            assertEquals(9, rowLog.getEndIndex());
            for (int col = 1; col <= threads; col++) {
                String field = (row == 8 ? "名称" : "编码") + col;
                assertTrue(rowLog.getMsg(), rowLog.getMsg().contains("第" + col + "列的必录字段“" + field + "”无数据"));
            }
            // Messages are joined by newlines, so eight threads give exactly eight lines per row.
            assertEquals(threads, rowLog.getMsg().split("\n").length);
        }
        ConcurrentHashMap<Integer, ImportRowErrorLog> sheet2 = importLog.getRowErrors().get("Sheet2");
        assertEquals(threads, sheet2.size());
        // Thread col 3 wrote a start and end row of 10 + 3 = 13.
        assertEquals("错误3", sheet2.get(13).getMsg());
        assertEquals(13, sheet2.get(13).getEndIndex());
    }

    @Test
    public void exceptionInfoIsReadable() {
        // The innermost cause's message is shown and the wrapper names are left out.
        String info = ImportRowErrorLog.getExceptionInfoWithSys(
                new RuntimeException(new InvocationTargetException(new IllegalStateException("金额超出范围"))));
        assertTrue(info, info.contains("金额超出范围"));
        assertFalse(info.contains("InvocationTargetException"));

        // A cause with no message still yields its class name.
        info = ImportRowErrorLog.getExceptionInfoWithSys(new InvocationTargetException(new NullPointerException()));
        assertTrue(info, info.contains("NullPointerException"));
    }

    @Test
    public void billDataSurvivesTheJsonRoundTrip() {
        JSONObject row = new JSONObject();
        row.put("$excelIndex", 7);
        row.put("textfield", "文本");
        row.put("simplebd", JSONObject.parseObject("{\"number\":\"B01\"}"));
        JSONObject entryRow = new JSONObject();
        entryRow.put("$excelIndex", 8);
        entryRow.put("e_text", "分录");
        JSONArray entry = new JSONArray();
        entry.add(entryRow);
        row.put("entryentity", entry);
        JSONObject data = new JSONObject();
        data.put("lc_importtest1", row);

        ImportBillData bill = new ImportBillData();
        bill.setData(data);
        bill.setSheetName("Sheet1");
        bill.setStartIndex(7);
        bill.setEndIndex(8);
        bill.setOpType("update");
        bill.setMainEntityId("lc_importtest1");
        bill.setPkId(42L);
        bill.setBaseDataJson("simplebd", JSONObject.parseObject("{\"id\":5,\"number\":\"B01\"}"));
        List<ImportBillData> bills = Collections.singletonList(bill);

        // The bill is validated first, so the round trip covers its state after validation.
        new ControlFieldMustInputValidatorHandler().validate(new ArrayList<>(bills), new ImportLog());
        // The bill is written to JSON with fastjson and parsed back as ImportBillData.
        List<ImportBillData> copies = JSONObject.parseArray(JSONObject.toJSONString(bills), ImportBillData.class);

        assertEquals(1, copies.size());
        ImportBillData copy = copies.get(0);
        assertEquals("Sheet1", copy.getSheetName());
        assertEquals(7, copy.getStartIndex());
        assertEquals(8, copy.getEndIndex());
        assertEquals("update", copy.getOpType());
        assertEquals("lc_importtest1", copy.getMainEntityId());
        assertEquals(42L, copy.getPkId());
        JSONObject copyRow = copy.getData().getJSONObject("lc_importtest1");
        assertEquals("文本", copyRow.getString("textfield"));
        assertEquals("B01", copyRow.getJSONObject("simplebd").getString("number"));
        assertEquals(8, copyRow.getJSONArray("entryentity").getJSONObject(0).getIntValue("$excelIndex"));
        // Base data JSON is kept apart from the row data and must survive the round trip on its
        // own.
        Object simplebd = copy.getBaseDataJson("simplebd");
        assertNotNull(simplebd);
        assertEquals(5L, ((JSONObject) simplebd).getLongValue("id"));
    }
}
