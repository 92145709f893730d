/*
 * Base for import stages that run as Callables. A worker may read bills from an input queue, write
 * them to an output queue, and fan batches out to a child pool through submitChild. Workers
 * coordinate only through the shared ImportStart: its stop flag ends every loop, its worker map
 * lets a stage see whether its producer has ended, and its syncLock is used to wake the main
 * thread. dispatchBatches groups queue items and hands each batch to a submitter. end() has to run
 * when a stage finishes, so that consumers and the Monitor can see it is done.
 */
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.monitor.Monitor;

/**
 * 导入各环节工人的基类。工人名即其简单类名，是ImportStart.getWorkers()中的键
 */
public abstract class ImportWorker implements Callable<Object> {

    private static final Log LOG = LogFactory.getLog(ImportWorker.class);

    /**
     * Used as the key under which the worker is found in the ImportStart worker map.
     */
    protected String name;
    protected ImportStart importStart;
    protected ImportQueue<ImportBillData> inQueue;
    protected ImportQueue<ImportBillData> outQueue;
    /**
     * Stored for subclasses. It is zero for workers built with the short constructor.
     */
    protected int workerMaxThread;
    /**
     * Volatile because other workers and the Monitor read it from their own threads.
     */
    protected volatile boolean isEnd = false;
    /**
     * 正在工作的子线程数
     */
    protected AtomicInteger childThreadMonitor = new AtomicInteger(0);
    /**
     * 子线程池，没有子线程的工人为null
     */
    protected ThreadPool pool;

    /**
     * For workers that have no queues and no child threads, such as the monitor workers.
     */
    protected ImportWorker(String name, ImportStart importStart) {
        this(name, importStart, null, null, 0);
    }

    protected ImportWorker(String name, ImportStart importStart, ImportQueue<ImportBillData> inQueue,
                           ImportQueue<ImportBillData> outQueue, int workerMaxThread) {
        this.name = name;
        this.importStart = importStart;
        this.inQueue = inQueue;
        this.outQueue = outQueue;
        this.workerMaxThread = workerMaxThread;
    }

    /**
     * 在子线程中处理一批单据：正在工作的子线程达到建议数时等待；出错时记入导入错误日志。
     * 导入停止后不再提交，停止时已在工作的子线程由等待其结束的一方计入
     */
    protected void submitChild(IntSupplier suggestThreads, Semaphore permits, String errorKey, Callable<?> work)
            throws InterruptedException {
        // First gate: wait in 20 ms steps while the running count has reached the current
        // suggestion. The supplier is read again on each pass, so a changed suggestion takes
        // effect at once. Example: with a suggestion of 4 and 4 children running, the loop waits
        // until one finishes.
        while (childThreadMonitor.get() >= suggestThreads.getAsInt() && !importStart.isStoped()) {
            TimeUnit.MILLISECONDS.sleep(20);
        }
        // Second gate: the semaphore caps concurrency even if the suggestion rises. Using
        // tryAcquire with a timeout keeps the stop check live.
        while (!permits.tryAcquire(20, TimeUnit.MILLISECONDS)) {
            if (importStart.isStoped()) {
                return;
            }
        }
        // Checks stop again after acquiring, since it may have been set between the gates. The
        // permit is handed back so it is not lost.
        if (importStart.isStoped()) {
            permits.release();
            return;
        }
        // Counted before execute, so the first gate sees the new child at once.
        childThreadMonitor.incrementAndGet();
        pool.execute(() -> {
            try {
                // Tags the pool thread's logs with the import request's trace id before the work
                // runs.
                MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
                work.call();
            } catch (Throwable e) {
                LOG.error(errorKey, e);
                importStart.writeErrorLog(e);
            } finally {
                childThreadMonitor.decrementAndGet();
                permits.release();
            }
        });
    }

    /**
     * 从输入队列取单据凑批提交，直到导入停止，或上游工人结束且队列已取空；每秒调整一次数据流建议值
     */
    protected void dispatchBatches(String producerName, IntSupplier batchSize, BatchSubmitter submitter,
                                   Runnable suggest) throws InterruptedException {
        List<ImportBillData> batch = new ArrayList<>();
        long lastSuggest = System.currentTimeMillis();
        while (!importStart.isStoped() && !isEnd) {
            // The poll waits up to 200 ms, so an idle loop still re-checks stop and isEnd several
            // times a second.
            ImportBillData billData = inQueue.poll();
            if (billData != null) {
                batch.add(billData);
            }
            // Decided before submitting, so the last partial batch is still sent before returning.
            // It needs an empty poll, an ended producer and an empty queue.
            boolean finished = billData == null && isInputFinished(producerName);
            // Submits when the batch is full, or when a poll times out with items pending, so a
            // slow producer does not hold items back. Example: with batch size 100, 30 items
            // followed by a timeout submits those 30.
            if (batch.size() >= batchSize.getAsInt() || (billData == null && !batch.isEmpty())) {
                submitter.submit(batch);
                batch = new ArrayList<>();
            }
            if (finished) {
                return;
            }
            // Runs suggest once more than 1000 ms have passed since its last run. This is checked
            // once per loop pass, idle or not.
            if (System.currentTimeMillis() - lastSuggest > 1000) {
                suggest.run();
                lastSuggest = System.currentTimeMillis();
            }
        }
    }

    /**
     * 提交一批单据
     */
    protected interface BatchSubmitter {
        void submit(List<ImportBillData> batch) throws InterruptedException;
    }

    public String getName() {
        return name;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public ThreadPool getPool() {
        return pool;
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public int getWorkerMaxThread() {
        return workerMaxThread;
    }

    public void setOutQueue(ImportQueue<ImportBillData> outQueue) {
        this.outQueue = outQueue;
    }

    /**
     * 标记结束；导入已停止且其他工人都已结束时，通知Monitor结束
     */
    public void end() {
        // Set first, so a later worker running this same check counts this one as ended.
        isEnd = true;
        Monitor monitor = importStart.getMonitor();
        // The Monitor is ended only after a stop. It is skipped when there is no Monitor or when
        // the Monitor itself is the caller.
        if (!importStart.isStoped() || monitor == null || monitor == this) {
            return;
        }
        try {
            // Any worker other than the Monitor that is still running leaves the Monitor running.
            // The last worker to end is the one that reaches the final line.
            for (ImportWorker worker : importStart.getWorkers().values().toArray(new ImportWorker[0])) {
                if (worker != monitor && !worker.isEnd()) {
                    return;
                }
            }
        } catch (ConcurrentModificationException e) {
            // 工人表正被主线程修改（如登记Reporter），由Monitor自身的超时结束
            return;
        }
        monitor.setEnd(true);
    }

    /**
     * 上游工人已结束且输入队列已空时，本环节再无数据。上游未登记时视为未结束
     */
    protected boolean isInputFinished(String producerName) {
        ImportWorker producer = importStart.getWorkers().get(producerName);
        // Both checks are needed, because an ended producer may still have items queued.
        return producer != null && producer.isEnd() && inQueue.getQueue().isEmpty();
    }

    /**
     * 唤醒等待在syncLock上的主线程；主线程可能尚未进入等待，故持续通知直到导入停止
     */
    protected void notifyMainThread() {
        // Repeats the notify every 100 ms until the import stops.
        while (!importStart.isStoped()) {
            synchronized (importStart.syncLock) {
                importStart.syncLock.notifyAll();
            }
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops notifying.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
