/*
 * Runs as a pool worker that writes the failure report once an import has finished with rows that
 * did not succeed. It makes two reads of the same Excel file. The first, with
 * MergeCellReadSheetHandler, collects merge ranges, the active sheet and the styles table. The
 * second, with ExcelImportFailedSheetHandler, writes the report using what the first read
 * collected. The finally block always records the elapsed time, saves the report file URLs and
 * error logs to the task, deletes the local file and calls end().
 */
package kd.hr.impt.core.end;

import java.io.File;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.ExcelReader;

public class Reporter extends ImportWorker {
    private static final Log LOGGER = LogFactory.getLog(Reporter.class);

    public Reporter(ImportStart importStart) {
        super("Reporter", importStart, null, null, 0);
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        MethodUtil.syncRequestTraceId(importContext.getRc());
        LOGGER.info("Reporter_started.");
        try {
            // 本地文件不存在时重新下载
            File file = new File(importContext.getFileLocalPath());
            // If the local copy is already gone, it is downloaded again, and the context is
            // updated so the delete in the finally block removes the new copy.
            if (!file.exists()) {
                String localPath = ImportFileUtil.downloadFile(importContext.getFilePath());
                importContext.setFileLocalPath(localPath);
                file = new File(localPath);
            }
            MergeCellReadSheetHandler mergeCellReadSheetHandler = new MergeCellReadSheetHandler();
            new ExcelReader(importStart).readByWayType(file, mergeCellReadSheetHandler, "mergeCell");
            // The failure handler reuses the styles table from the first read, and the merge
            // ranges and active sheet are copied into it before the second read starts.
            ExcelImportFailedSheetHandler excelImportFailedSheetHandler = new ExcelImportFailedSheetHandler(this, mergeCellReadSheetHandler.getStylesTable());
            // 复制合并单元格及活动sheet
            excelImportFailedSheetHandler.getMergeCellList().putAll(mergeCellReadSheetHandler.getMergeCellList());
            excelImportFailedSheetHandler.setActiveTab(mergeCellReadSheetHandler.getActiveTab());
            Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
            // Rows are summed over all sheets, e.g. 30,000 plus 25,000 gives 55,000, which exceeds
            // 50,000, so the report is written without cell styles.
            int totalCount = sheetRowCountMap.values().stream().mapToInt(i -> i).sum();
            // 数据量过大时忽略样式
            if (totalCount > 50_000) {
                excelImportFailedSheetHandler.setIgnoreStyle(true);
            }
            LOGGER.info("Reporter_begin_write.");
            new ExcelReader(importStart).readByWayType(file, excelImportFailedSheetHandler, "fail");
            LOGGER.info("Reporter_end_cost_time:{}", System.currentTimeMillis() - start);
        } catch (Throwable exception) {
            LOGGER.error("Reporter-call() error:", exception);
            importStart.writeErrorLog(exception);
        } finally {
            // Statistics, the task update, the file delete and end() run in this order whatever
            // the outcome, so the task gets the report URLs even after a failed write.
            importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
            updateFileUrl(importStart);
            //删除本地文件
            ImportFileUtil.deleteLocalTempFile(importStart.getImportContext().getFileLocalPath());
            end();
        }
        return null;
    }

    /**
     * 更新任务
     */
    private void updateFileUrl(ImportStart importStart) {
        // Failures here are logged and recorded but not rethrown, so the local file is still
        // deleted and end() still runs.
        try {
            TaskInfo info = new TaskInfo();
            ImportContext importContext = importStart.getImportContext();
            info.setId(importContext.getTaskPkId());
            info.setAlldatafileurl(importStart.getImportContext().getErrorFileForAllData());
            info.setErrdatafileurl(importStart.getImportContext().getErrorFileForErrorData());
            // The import's collected error log strings are stored on the task as one JSON string.
            info.setSystemerrlog(
                    SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));
            TaskInfoHelper.doUpdate(info);
        } catch (Throwable e) {
            LOGGER.error("saveTaskInfo_exception.", e);
            importStart.writeErrorLog(e);
        }
    }
}
