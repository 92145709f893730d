/*
 * Checks that BaseDataContainer gives back basedata intact once its in-memory count exceeds
 * hies.import.f7CacheMaxCount. Each test sets that limit to 1 and clears it in finally, so later
 * tests get the default. In the first test the second value leaves memory and comes back with the
 * same fields, while the first is returned as the very object that was added. The second test adds
 * a two-record batch of large records and expects both back, in order and full length.
 */
package kd.hr.impt.core.validate.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.Test;

/**
 * 超过缓存上限的基础资料放入堆外缓存后取回相同的对象
 */
public class BaseDataContainerTest {

    @Test
    public void valuesPastTheCacheLimitComeBackEqual() {
        System.setProperty("hies.import.f7CacheMaxCount", "1");
        try {
            BaseDataContainer container = new BaseDataContainer();
            DynamicObject b01 = BusinessDataServiceHelper.loadSingle(101L, "lc_simplebd");
            DynamicObject b02 = BusinessDataServiceHelper.loadSingle(102L, "lc_simplebd");
            container.addBaseDataDy("lc_importtest1", "lc_simplebd", "simplebd", "B01", Collections.singletonList(b01));
            container.addBaseDataDy("lc_importtest1", "lc_simplebd", "simplebd", "B02", Collections.singletonList(b02));
            // With a limit of 1, B01 stays in memory and B02 is counted either off heap or as
            // bytes, so the two counters sum to 1.
            assertEquals(1, container.getOutJVMHeapCount().get() + container.getByteDyCount().get());

            List<DynamicObject> back = container.getBaseDataDy("lc_importtest1", "lc_simplebd", "simplebd", "B02");
            assertEquals(1, back.size());
            assertEquals(102L, back.get(0).getPkValue());
            assertEquals("B02", back.get(0).getString("number"));
            assertEquals("基础二", back.get(0).getLocaleString("name").getLocaleValue_zh_CN());
            // Lookup by id 102 must also reach the moved record and return its number2.
            assertEquals("X-02", container.getBasedataIdMap("lc_importtest1", "lc_simplebd", "simplebd", 102L).getString("number2"));
            // Identity check: a value within the limit is the same object, not a rebuilt copy.
            assertTrue(container.getBaseDataDy("lc_importtest1", "lc_simplebd", "simplebd", "B01").get(0) == b01);
        } finally {
            System.clearProperty("hies.import.f7CacheMaxCount");
        }
    }

    @Test
    public void aBatchThatFillsTheOffHeapBufferComesBackWhole() {
        System.setProperty("hies.import.f7CacheMaxCount", "1");
        try {
            BaseDataContainer container = new BaseDataContainer();
            container.addBaseDataDy("lc_importtest1", "lc_simplebd", "simplebd", "B01",
                    Collections.singletonList(BusinessDataServiceHelper.loadSingle(101L, "lc_simplebd")));
            // 两条各约40M：第一条放入64M的堆外缓存，第二条放不下而压缩
            DynamicObject b02 = BusinessDataServiceHelper.loadSingle(102L, "lc_simplebd");
            DynamicObject b05 = BusinessDataServiceHelper.loadSingle(105L, "lc_simplebd");
            // 40 << 20 = 41,943,040 characters per record.
            b02.set("number2", "x".repeat(40 << 20));
            b05.set("number2", "y".repeat(40 << 20));
            container.addBaseDataDy("lc_importtest1", "lc_simplebd", "simplebd", "基础二", Arrays.asList(b02, b05));
            // The whole two-record batch counts once off heap, even though only part of it fits
            // the buffer.
            assertEquals(1, container.getOutJVMHeapCount().get());

            List<DynamicObject> back = container.getBaseDataDy("lc_importtest1", "lc_simplebd", "simplebd", "基础二");
            assertEquals(2, back.size());
            // The batch keeps its order, and the second, larger record comes back at full length.
            assertEquals(105L, back.get(1).getPkValue());
            assertEquals(40 << 20, back.get(1).getString("number2").length());
        } finally {
            System.clearProperty("hies.import.f7CacheMaxCount");
        }
    }
}
