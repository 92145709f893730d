/*
 * Monitor worker that computes an import progress percent every 500 ms from the context's
 * validated and stored bill counts. It sends the percent to the global task cache only when the
 * value changes. The loop ends when the import stops or this worker's end flag is set.
 * computeProgress is static because TimeRemainingAnalyser reuses it.
 */
package kd.hr.impt.core.monitor;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.Parser;

/**
 * 导入过程中定时反馈进度（校验与入库各占一半，最多99，100由任务结束时写入）
 */
public class Progresser extends ImportWorker {
    private static final Log LOG = LogFactory.getLog(Progresser.class);

    public Progresser(ImportStart importStart) {
        super(Progresser.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        try {
            ImportContext context = importStart.getImportContext();
            MethodUtil.syncRequestTraceId(context.getRc());
            LOG.info(name + "_started.");
            // Starting at -1 means the first computed value, even 0, is sent.
            int lastProgress = -1;
            while (!importStart.isStoped() && !isEnd) {
                TimeUnit.MILLISECONDS.sleep(500);
                int progress = computeProgress(importStart);
                // 与任务结束时写入的100互斥：停止后不再写入，避免旧值覆盖100
                synchronized (IEGlobalTaskUtil.class) {
                    // The stop check sits inside the lock, so no value is sent once the stop has
                    // been set.
                    if (progress != lastProgress && !importStart.isStoped()) {
                        IEGlobalTaskUtil.feedbackProgress(String.valueOf(context.getTaskPkId()), progress, ImportCacheKeyType.IMPORT);
                        lastProgress = progress;
                    }
                }
            }
        } catch (Throwable e) {
            LOG.error("Progresser_error.", e);
            importStart.writeErrorLog(e);
        } finally {
            // end() runs in finally, so the Monitor can still finish if this loop fails.
            end();
        }
        return null;
    }

    /**
     * 解析未完成时单据总数仍在增长，按总行数估算，进度不回退
     */
    static int computeProgress(ImportStart importStart) {
        ImportContext context = importStart.getImportContext();
        ImportWorker parser = importStart.getWorkers().get(Parser.class.getSimpleName());
        // A parser missing from the worker map counts as finished.
        boolean parsed = parser == null || parser.isEnd();
        // While parsing runs, the total row count stands in for the still-growing bill total. The
        // bill total is used once parsing ends or when no row count is known.
        int total = parsed || context.getTotalRowCount() <= 0 ? context.getTotalBillCount() : context.getTotalRowCount();
        if (total <= 0) {
            return 0;
        }
        // Long arithmetic keeps done * 100 from overflowing int on large imports.
        long done = (long) context.getFinishedValidateBillCount().get() + context.getFinishedBillCount().get();
        // Each bill counts once when validated and once when stored, hence 2 * total. Example:
        // 1000 rows, 300 validated and 100 stored give 400 * 100 / 2000 = 20.
        return (int) Math.min(99L, done * 100 / (2L * total));
    }
}
