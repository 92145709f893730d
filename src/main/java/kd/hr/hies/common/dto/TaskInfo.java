/*
 * Collects the values for one update of an import task record, from row counts and progress to
 * status, result, timing, log text and data file locations. A caller fills only the fields it
 * wants changed and hands the object on. The class stores values without checking, defaulting or
 * converting them, so each getter returns exactly what its setter received.
 */
package kd.hr.hies.common.dto;

import java.util.Date;

import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;

/**
 * 导入任务记录的更新内容：只有设置过（非null）的字段会写入任务记录
 */
public class TaskInfo {

    private Long id;
    /**
     * The counters are boxed, so an unset one stays null rather than 0; this lets an update that
     * sets only progress leave the stored counts alone.
     */
    private Integer totalamount;
    private Integer sucamount;
    private Integer failamount;
    /**
     * Dates are held by reference, so if a caller later mutates the same Date object, this holder
     * reports the new value.
     */
    private Date etime;
    private Integer totalcost;
    private Integer progress;
    /**
     * Status and result are enums, so only the three TaskState values and the two TaskResult
     * values can be set, and null means unset.
     */
    private TaskState status;
    private TaskResult result;
    private Date inttime;
    /**
     * The log texts, extension parameter and file URLs are plain strings with no length or format
     * limits in this class.
     */
    private String performancelog;
    private String systemerrlog;
    private String datavalidlog;
    private String pluginrunlog;
    private String extparam;
    private String alldatafileurl;
    private String errdatafileurl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(Integer totalamount) {
        this.totalamount = totalamount;
    }

    public Integer getSucamount() {
        return sucamount;
    }

    public void setSucamount(Integer sucamount) {
        this.sucamount = sucamount;
    }

    public Integer getFailamount() {
        return failamount;
    }

    public void setFailamount(Integer failamount) {
        this.failamount = failamount;
    }

    public Date getEtime() {
        return etime;
    }

    public void setEtime(Date etime) {
        this.etime = etime;
    }

    public Integer getTotalcost() {
        return totalcost;
    }

    public void setTotalcost(Integer totalcost) {
        this.totalcost = totalcost;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public TaskState getStatus() {
        return status;
    }

    public void setStatus(TaskState status) {
        this.status = status;
    }

    public TaskResult getResult() {
        return result;
    }

    public void setResult(TaskResult result) {
        this.result = result;
    }

    public Date getInttime() {
        return inttime;
    }

    public void setInttime(Date inttime) {
        this.inttime = inttime;
    }

    public String getPerformancelog() {
        return performancelog;
    }

    public void setPerformancelog(String performancelog) {
        this.performancelog = performancelog;
    }

    public String getSystemerrlog() {
        return systemerrlog;
    }

    public void setSystemerrlog(String systemerrlog) {
        this.systemerrlog = systemerrlog;
    }

    public String getDatavalidlog() {
        return datavalidlog;
    }

    public void setDatavalidlog(String datavalidlog) {
        this.datavalidlog = datavalidlog;
    }

    public String getPluginrunlog() {
        return pluginrunlog;
    }

    public void setPluginrunlog(String pluginrunlog) {
        this.pluginrunlog = pluginrunlog;
    }

    public String getExtparam() {
        return extparam;
    }

    public void setExtparam(String extparam) {
        this.extparam = extparam;
    }

    public String getAlldatafileurl() {
        return alldatafileurl;
    }

    public void setAlldatafileurl(String alldatafileurl) {
        this.alldatafileurl = alldatafileurl;
    }

    public String getErrdatafileurl() {
        return errdatafileurl;
    }

    public void setErrdatafileurl(String errdatafileurl) {
        this.errdatafileurl = errdatafileurl;
    }
}
