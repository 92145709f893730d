/*
 * Tunes storing throughput from two feedback signals. The time each operation call takes moves the
 * suggested batch size, and the backlog of the waiting queue moves the suggested thread count.
 * Both suggestions are volatile fields. Child threads update them through addCallExpense and the
 * dispatcher reads them, so new values are visible without locking.
 */
package kd.hr.impt.core.save;

import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.init.ImportStart;

/**
 * 入库流量建议：按操作调用耗时调整每批单据数，按待入库队列积压调整入库线程数
 */
public class InstoreDataFlowSuggester {

    private static final int MAX_BATCH_SIZE = 1000;

    private final ImportQueue<ImportBillData> inQueue;

    private final int workerMaxThread;

    /**
     * 单次操作调用的标准耗时（毫秒）
     */
    private final int standExpense;

    private volatile int suggestBatchSize = 100;

    private volatile int suggestThreads = 1;

    public InstoreDataFlowSuggester(ImportStart importStart, int workerMaxThread, ImportQueue<ImportBillData> inQueue) {
        this.inQueue = inQueue;
        this.workerMaxThread = Math.max(workerMaxThread, 1);
        Object standExpense = importStart.getImportContext().getExtOption().get("callopStandExpense");
        // Falls back to 3000 ms when the option is absent, is not an Integer, or is not positive.
        this.standExpense = standExpense instanceof Integer && (Integer) standExpense > 0 ? (Integer) standExpense : 3000;
    }

    public int getSuggestBatchSize() {
        return suggestBatchSize;
    }

    public int getSuggestThreads() {
        return suggestThreads;
    }

    /**
     * 队列积压超过当前线程一批的处理量时加一个线程，队列为空时减一个线程
     */
    public void runDataFlowSuggest() {
        int size = inQueue.getQueue().size();
        // Example: with a batch size of 100 and 2 threads, a queue of 250 adds a third thread, but
        // never beyond workerMaxThread.
        if (size > suggestBatchSize * suggestThreads && suggestThreads < workerMaxThread) {
            suggestThreads++;
        } else if (size == 0 && suggestThreads > 1) {
            suggestThreads--;
        }
    }

    /**
     * 一次操作调用结束：超过标准耗时则批量减半，不足一半则批量加倍
     */
    public void addCallExpense(long expense, int batchSize) {
        if (expense > standExpense) {
            // Halves the smaller of the current suggestion and the batch just sent, and never goes
            // below 1. Example: with 100 suggested and 40 sent, a slow call gives 20.
            suggestBatchSize = Math.max(1, Math.min(suggestBatchSize, batchSize) / 2);
        } else if (expense * 2 < standExpense && batchSize >= suggestBatchSize) {
            // Doubles only when the fast call carried at least a full suggested batch, so short
            // trailing batches do not inflate it; the result is capped at 1000.
            suggestBatchSize = Math.min(MAX_BATCH_SIZE, suggestBatchSize * 2);
        }
    }

    /**
     * 入库最大线程数：启用顺序入库时为1
     */
    public static int getWorkerMaxThread(ImportStart importStart) {
        ImportContext importContext = importStart.getImportContext();
        int workerMaxThread = Math.max(MCConfigConstant.getWorkerMaxThread(), 1);
        if (importContext.isEnableSequenceInstore()) {
            workerMaxThread = 1;
        }
        // Records the chosen value in the import trace.
        importStart.getMonitor().getImportTrace().getOther().put(InstoreDataFlowSuggester.class.getSimpleName() + "_workerMaxThread", workerMaxThread);
        return workerMaxThread;
    }
}
