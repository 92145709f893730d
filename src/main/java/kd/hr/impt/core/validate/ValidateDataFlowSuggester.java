/*
 * Sizes the validation worker pool for one import. The static getWorkerMaxThread builds the upper
 * bound from global configuration, an optional per-import override and the sequence-instore flag.
 * An instance keeps a suggested thread count, which runDataFlowSuggest halves when the output
 * queue is backed up and otherwise raises by one up to that bound. getSuggestThreads returns the
 * current suggestion and lifts it to one if it has fallen below.
 */
package kd.hr.impt.core.validate;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.init.ImportStart;

import org.apache.commons.lang3.StringUtils;

public class ValidateDataFlowSuggester {

    private static Log log = LogFactory.getLog(ValidateDataFlowSuggester.class);

    private ImportStart importStart;

    private ImportQueue<ImportBillData> outQueue;

    private int suggestThreads;

    /**
     * 校验的最大线程数
     */
    private int workerMaxThread;


    public ValidateDataFlowSuggester(ImportStart importStart, int workerMaxThread, ImportQueue<ImportBillData> outQueue) {
        this.importStart = importStart;
        this.outQueue = outQueue;
        // The starting suggestion comes from the global setting, not from the workerMaxThread
        // argument, so it can sit above the bound until the first increase step clamps it.
        this.suggestThreads = MCConfigConstant.getWorkerMaxThread();
        this.workerMaxThread = workerMaxThread;
    }

    public int getSuggestThreads() {
        // Halving never goes below one, so this guard only catches a configured value of zero or
        // less.
        if (this.suggestThreads < 1) {
            this.suggestThreads = 1;
        }
        return this.suggestThreads;
    }


    public void runDataFlowSuggest() {
        // 输出队列积压时减半线程数，否则逐步增加，但不超过最大线程数
        if (outQueue.getQueue().size() >= MCConfigConstant.getQueueSize()) {
            if (suggestThreads < 2) {
                return;
            }
            // The int cast truncates, so 5 becomes 2 and 3 becomes 1; the early return keeps the
            // count from reaching 0.
            suggestThreads = (int) (suggestThreads * 0.5);
        } else {
            suggestThreads++;
            // With a bound of 4, a count of 3 becomes 4, and a count of 4 becomes 5 and is clamped
            // back to 4.
            if (suggestThreads > workerMaxThread) {
                suggestThreads = workerMaxThread;
            }
        }
    }

    public static int getWorkerMaxThread(ImportStart importStart) {
        ImportContext importContext = importStart.getImportContext();

        int workerMaxThread = getConfigWorkerMaxThread(importStart);
        String entitytype = importContext.getTpl().getString("entitytype");
        Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
        int totalRows = sheetRowCountMap.values().stream().mapToInt(c -> c).sum();
        if ("MESS".equals(entitytype)) {
            totalRows *= importContext.getEntityIdToUniqueValMap().size();
        }
        // This overrides both the global value and the per-import "2"/"3" choice.
        if (importContext.isEnableSequenceInstore()) {
            // 入库顺序启用，则校验并发设置为1
            workerMaxThread = 1;
        }
        // The bound is recorded in the import trace under
        // "ValidateDataFlowSuggester_workerMaxThread".
        importStart.getMonitor().getImportTrace().getOther().put(ValidateDataFlowSuggester.class.getSimpleName() + "_workerMaxThread", workerMaxThread);
        return workerMaxThread;
    }

    private static int getConfigWorkerMaxThread(ImportStart importStart) {
        int count = MCConfigConstant.getWorkerMaxThread();
        String cusValidateMaxThread = importStart.getImportContext().getCusValidateMaxThread();
        if (StringUtils.isNotEmpty(cusValidateMaxThread)) {
            // Only "2" and "3" override the global value; any other non-empty string keeps it.
            switch (cusValidateMaxThread) {
                case "2":
                    count = 2;
                    break;
                case "3":
                    count = 3;
                    break;
                default:
                    break;
            }
        }
        return count;
    }
}
