/*
 * Entry point that runs each import request as a BigExcelImportTask on a cached pool. A semaphore
 * sized to maxImportCount blocks callers once that many imports are running. The permit is taken
 * here and released by the task when it ends.
 */
package kd.hr.impt.core.init;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 导入任务分发器：程序入口，限制同时运行的导入任务数
 */
public class ImportTaskDispatcher {
    private static final Log LOG = LogFactory.getLog(ImportTaskDispatcher.class);

    private final ThreadPool pool;
    /**
     * 每个运行中的导入任务占用一个许可，任务结束时由BigExcelImportTask释放
     */
    private final Semaphore childThreadSemaphore;
    /**
     * 运行中的导入任务数
     */
    private final AtomicInteger childThreadMonitor = new AtomicInteger(0);

    public ImportTaskDispatcher(int maxImportCount) {
        this.pool = ThreadPools.newCachedThreadPool(ImportTaskDispatcher.class.getSimpleName(), 1, maxImportCount);
        this.childThreadSemaphore = new Semaphore(maxImportCount);
    }

    /**
     * 取得一个许可（已满时等待）后提交导入任务，返回任务的Future
     */
    public Future<Object> dispatch(Map<String, Object> params) throws InterruptedException {
        // Blocks the caller until a slot frees. If interrupted here, no permit has been taken.
        childThreadSemaphore.acquire();
        try {
            LOG.info("ImportTaskDispatcher_dispatch,taskPkId:{}", params.get("taskPkId"));
            // The task receives this dispatcher and the shared counter, so it can release its
            // permit and track the running count.
            return pool.submit(new BigExcelImportTask(params, this, childThreadMonitor));
        } catch (RuntimeException e) {
            // When submission throws, no task exists to release the permit, so it is returned
            // here.
            childThreadSemaphore.release();
            throw e;
        }
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }
}
