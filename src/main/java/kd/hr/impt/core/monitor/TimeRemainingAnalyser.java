/*
 * Monitor worker that estimates the remaining milliseconds once per second. It uses the time
 * elapsed since it started and the percent from Progresser.computeProgress, and stores the
 * estimate under the task's timeRemaining cache key. It runs until the import stops or this worker
 * ends.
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
 * 按已处理量的增长速度估算剩余毫秒数，写入任务缓存的timeRemaining项
 */
public class TimeRemainingAnalyser extends ImportWorker {
    private static final Log LOG = LogFactory.getLog(TimeRemainingAnalyser.class);

    public TimeRemainingAnalyser(ImportStart importStart) {
        super(TimeRemainingAnalyser.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        try {
            ImportContext context = importStart.getImportContext();
            MethodUtil.syncRequestTraceId(context.getRc());
            LOG.info(name + "_started.");
            IHRAppCache cache = HRAppCache.get("hies");
            String key = MethodUtil.getTaskCachePath(String.valueOf(context.getTaskPkId()), ImportCacheKeyType.IMPORT, "timeRemaining");
            // Taken when this worker starts, so elapsed time excludes any work done before it.
            long start = System.currentTimeMillis();
            while (!importStart.isStoped() && !isEnd) {
                TimeUnit.MILLISECONDS.sleep(1000);
                int progress = Progresser.computeProgress(importStart);
                // A progress of zero is skipped, which also avoids dividing by zero.
                if (progress > 0 && !importStart.isStoped()) {
                    long spent = System.currentTimeMillis() - start;
                    // Linear extrapolation from elapsed time. Example: 30000 ms spent at 25
                    // percent gives 30000 * 75 / 25 = 90000 ms left.
                    cache.put(key, spent * (100 - progress) / progress);
                }
            }
        } catch (Throwable e) {
            LOG.error("TimeRemainingAnalyser_error.", e);
            importStart.writeErrorLog(e);
        } finally {
            end();
        }
        return null;
    }
}
