/*
 * Receives its counts one setter at a time from the code that finishes the import; any count that
 * is never set stays at zero.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

/**
 * 导入完成后的事件参数：导入结果计数的快照
 */
public class AfterImportCompleteArgs extends ImportBaseEventArgs {

    private int finishedBillCount;
    private int finishedRowCount;
    /**
     * The two validate counters are separate fields from the plain bill counters, so neither is
     * derived from the other here.
     */
    private int finishedValidateBillCount;
    private int successedBillCount;
    private int successedValidateBillCount;
    /**
     * A boxed Long stays null when no task id is set, unlike the int counters, which default to
     * zero.
     */
    private Long taskPkId;
    private int totalBillCount;
    /**
     * Row totals sit beside bill totals because one bill can span several rows, so the two counts
     * can differ.
     */
    private int totalRowCount;

    public AfterImportCompleteArgs(ImportContext importContext) {
        super(importContext);
    }

    public void setFinishedBillCount(int finishedBillCount) {
        this.finishedBillCount = finishedBillCount;
    }

    public void setFinishedRowCount(int finishedRowCount) {
        this.finishedRowCount = finishedRowCount;
    }

    public void setFinishedValidateBillCount(int finishedValidateBillCount) {
        this.finishedValidateBillCount = finishedValidateBillCount;
    }

    public void setSuccessedBillCount(int successedBillCount) {
        this.successedBillCount = successedBillCount;
    }

    public void setSuccessedValidateBillCount(int successedValidateBillCount) {
        this.successedValidateBillCount = successedValidateBillCount;
    }

    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
