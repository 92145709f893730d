package kd.hr.impt.common.dto;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 导入行错误信息：sheet 名、单据起止行（从1开始，含两端）与提示信息
 */
public class ImportRowErrorLog {

    private final String sheetName;

    private final int startIndex;

    private final int endIndex;

    /**
     * Volatile so that a message appended under the lock is seen by getMsg, which does not lock.
     */
    private volatile String msg;

    /**
     * The log is not written here; the caller registers the entry through ImportLog.writeRowLog,
     * so creating it twice would not record the message twice.
     */
    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, String msg, ImportLog importLog) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        // A null message becomes an empty string, so later appends never join onto the text
        // "null".
        this.msg = msg == null ? "" : msg;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 同一行的多条提示按换行追加，空提示不追加
     */
    synchronized void appendMsg(String other) {
        if (StringUtils.isBlank(other)) {
            return;
        }
        // Example: "A" then "B" gives "A\nB"; a blank first message is replaced by "B" outright.
        msg = StringUtils.isBlank(msg) ? other : msg + "\n" + other;
    }

    /**
     * A readable text for the user: the message of the innermost cause, or its class name when it
     * has no message. Never blank.
     */
    public static String getExceptionInfoWithSys(Throwable e) {
        Throwable root = e;
        // The self-cause check stops at a Throwable that names itself as its own cause.
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String detail;
        // Reached only when e itself is null.
        if (root == null) {
            detail = "unknown";
        } else if (StringUtils.isBlank(root.getMessage())) {
            detail = root.getClass().getName();
        } else {
            detail = root.getMessage();
        }
        return String.format(ResManager.loadKDString("系统异常：%s", "ImportRowErrorLog_0", "hrmp-hies-import", new Object[0]), detail);
    }
}
