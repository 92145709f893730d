/*
 * Wraps a blocking queue that connects two import stages. Waits are tied to the import's stop
 * flag, and each accepted item is reported to the monitor with the queue's current size.
 */
package kd.hr.impt.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.hr.impt.core.init.ImportStart;

/**
 * 导入环节之间的有界队列
 */
public class ImportQueue<T> {

    private final String name;
    private final BlockingQueue<T> queue;
    private final ImportStart importStart;

    public ImportQueue(String name, BlockingQueue<T> queue, ImportStart importStart) {
        this.name = name;
        this.queue = queue;
        this.importStart = importStart;
    }

    public String getName() {
        return name;
    }

    public BlockingQueue<T> getQueue() {
        return queue;
    }

    /**
     * 队列满时等待；导入结束（正常结束或终止）后不再等待，数据被丢弃并返回false
     */
    public boolean put(T data) throws InterruptedException {
        // Offers in 200 ms slices, so a stop is noticed within about that time even if no consumer
        // drains the queue.
        while (!queue.offer(data, 200, TimeUnit.MILLISECONDS)) {
            if (importStart.isStoped()) {
                return false;
            }
        }
        // Only accepted items are counted. The size is read after the offer, so concurrent polls
        // may already be reflected in it.
        importStart.getMonitor().addQueueStatistics(name, 1, queue.size());
        return true;
    }

    /**
     * 最多等待200毫秒，无数据时返回null
     */
    public T poll() throws InterruptedException {
        // Returns null both on timeout and when interrupted before data arrives. An interrupt is
        // thrown rather than swallowed.
        return queue.poll(200, TimeUnit.MILLISECONDS);
    }
}
