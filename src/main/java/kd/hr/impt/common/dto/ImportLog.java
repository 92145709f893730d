package kd.hr.impt.common.dto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.resource.ResManager;

/**
 * 导入日志：系统级异常与按 sheet、行号（从1开始）记录的行错误，可被多个线程同时写入
 */
public class ImportLog {

    /**
     * 系统级异常信息
     */
    private final List<String> errorLogs = new CopyOnWriteArrayList<>();

    /**
     * sheet名 -> Excel行号（从1开始）-> 行错误
     */
    private final Map<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>();

    /**
     * 无法定位到 sheet 的行错误
     */
    private final List<String> errorInfos = new CopyOnWriteArrayList<>();

    public List<String> getErrorLogs() {
        return errorLogs;
    }

    public Map<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    public List<String> getErrorInfos() {
        return errorInfos;
    }

    /**
     * Records the error on the bill's first row.
     */
    public void writeRowLog(ImportRowErrorLog rowLog) {
        // Every entry logged this way lands on startIndex, so two bills that start on the same row
        // share one entry.
        write(rowLog.getStartIndex(), rowLog);
    }

    /**
     * Records the error on errorLineNum, the row that shows the message, with the bill's range.
     */
    public void writeRowLog(String sheetName, int startRowIndex, int endRowIndex, int errorLineNum, String errorInfo) {
        write(errorLineNum, new ImportRowErrorLog(sheetName, startRowIndex, endRowIndex, errorInfo, this));
    }

    /**
     * A second error on the same row is appended to the first entry, which keeps its range.
     */
    private void write(int rowNum, ImportRowErrorLog rowLog) {
        // Without a sheet the error cannot go into rowErrors, so it becomes a formatted line of
        // row number and message in errorInfos.
        if (rowLog.getSheetName() == null) {
            errorInfos.add(String.format(ResManager.loadKDString("第%1$s行：%2$s", "ImportLog_0", "hrmp-hies-import", new Object[0]), rowNum, rowLog.getMsg()));
            return;
        }
        // computeIfAbsent and merge are each atomic per key, so concurrent writers to one row
        // neither lose a message nor create two entries.
        rowErrors.computeIfAbsent(rowLog.getSheetName(), key -> new ConcurrentHashMap<>())
                .merge(rowNum, rowLog, (old, cur) -> {
                    old.appendMsg(cur.getMsg());
                    return old;
                });
    }
}
