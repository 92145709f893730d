/*
 * Monitor worker that checks the task's status entry in the hies app cache every 500 ms. When the
 * value is stop, it marks the context as user-terminated, records the main-thread interrupt in
 * ImportStart and interrupts that thread, then ends. It must be constructed on the import's main
 * thread, because it captures the constructing thread.
 */
package kd.hr.impt.core.monitor;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;

/**
 * 监听用户终止：任务缓存状态变为stop时，标记用户终止并中断等待中的导入主线程
 */
public class Terminator extends ImportWorker {
    private static final Log LOG = LogFactory.getLog(Terminator.class);

    /**
     * 构造时所在线程即随后在syncLock上等待的导入主线程
     */
    private final Thread mainThread;

    public Terminator(ImportStart importStart) {
        super(Terminator.class.getSimpleName(), importStart);
        // Captured here, so constructing this worker on another thread would interrupt the wrong
        // thread.
        this.mainThread = Thread.currentThread();
    }

    @Override
    public Object call() throws Exception {
        try {
            ImportContext context = importStart.getImportContext();
            MethodUtil.syncRequestTraceId(context.getRc());
            LOG.info(name + "_started.");
            IHRAppCache cache = HRAppCache.get("hies");
            String statusKey = MethodUtil.getTaskCachePath(String.valueOf(context.getTaskPkId()), ImportCacheKeyType.IMPORT, "status");
            while (!importStart.isStoped() && !isEnd) {
                TimeUnit.MILLISECONDS.sleep(500);
                // Stop is checked again, so an import that has already stopped is not marked as
                // user-terminated.
                if ("stop".equals(cache.get(statusKey, String.class)) && !importStart.isStoped()) {
                    LOG.info("Terminator_user_stop,taskPkId:{}", context.getTaskPkId());
                    // Both flags are set before the interrupt, so they are already visible when
                    // the main thread wakes.
                    context.setUserHasTerminator(true);
                    importStart.setMainThreadInterrupt(true);
                    mainThread.interrupt();
                    // Only one stop request is acted on. The loop exits and end() runs in finally.
                    break;
                }
            }
        } catch (Throwable e) {
            LOG.error("Terminator_error.", e);
            importStart.writeErrorLog(e);
        } finally {
            end();
        }
        return null;
    }
}
