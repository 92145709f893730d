/*
 * Stores strings as UTF-8 in one fixed 64 MB direct buffer that only grows forward. put returns an
 * (offset, length) pair, and the caller later passes that pair to get. A compare-and-set loop on
 * the write position reserves space, so concurrent writers get disjoint ranges. No entry is freed
 * on its own: release drops the whole buffer, and a guard makes it run only once.
 */
package kd.hr.hies.common.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.dto.Pair;

/**
 * 堆外缓存：固定容量的直接内存，只追加写入；put返回（起始偏移，字节长度），容量不足时返回null
 */
public class NettyOutJVMHeapManager {

    private static final Log LOG = LogFactory.getLog(NettyOutJVMHeapManager.class);

    /**
     * 默认容量64M
     */
    private static final int CAPACITY = 64 * 1024 * 1024;

    private final ByteBuf buffer = Unpooled.directBuffer(CAPACITY, CAPACITY);

    /**
     * 当前写入位置，即已用字节数
     */
    private final AtomicInteger putPos = new AtomicInteger(0);

    private final AtomicBoolean released = new AtomicBoolean(false);

    public Pair<Integer, Integer> put(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int start;
        do {
            start = putPos.get();
            // A text that does not fit yields null and leaves the position unchanged; with 100
            // bytes left, a 101-byte text is refused but a 100-byte one fits exactly.
            if (start + bytes.length > CAPACITY) {
                return null;
            }
        } while (!putPos.compareAndSet(start, start + bytes.length));
        // 各线程写入的区间互不重叠，使用独立的nio视图写入
        buffer.nioBuffer(start, bytes.length).put(bytes);
        return new Pair<>(start, bytes.length);
    }

    public String get(Pair<Integer, Integer> pos) {
        byte[] bytes = new byte[pos.getRight()];
        ByteBuffer view = buffer.nioBuffer(pos.getLeft(), pos.getRight());
        view.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int getPutPos() {
        return putPos.get();
    }

    /**
     * 释放直接内存，只释放一次
     */
    public void release() {
        if (released.compareAndSet(false, true)) {
            buffer.release();
            LOG.info("NettyOutJVMHeapManager_release,useSize:{}", putPos.get());
        }
    }
}
