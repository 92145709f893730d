/*
 * Exposes the import's tunable settings to plugins right after the context is set up, each as a
 * plain getter and setter pair with no validation. The constructor fills none of them, so fields
 * read null or false until values are set. The boxed fields can signal "not set" with null, which
 * the primitive flags cannot.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.impt.common.dto.ImportContext;

/**
 * 初始化导入上下文后的事件参数，插件修改的值由事件分发器回写到上下文
 */
public class AfterInitContextArgs extends ImportBaseEventArgs {

    /**
     * Keyed by entity id and kept by reference, so a plugin may edit the map in place or replace
     * it.
     */
    private Map<String, String> entityIdToUniqueValMap;
    private List<String> multiEntityDbTranSeq;
    /**
     * Held by reference, like the other collection fields, so both in-place edits and replacement
     * reach whoever reads it back.
     */
    private Set<String> excludeMultiEntityDbTran;
    private String submitOP;
    /**
     * An Integer rather than an int, so null tells an unset value apart from zero.
     */
    private Integer callopStandExpense;
    /**
     * A Boolean rather than a boolean, so null means no choice was made, as distinct from true or
     * false.
     */
    private Boolean disableRepeatDataValidator;
    /**
     * This flag is primitive, so an unset value reads false and cannot be told apart from an
     * explicit false.
     */
    private boolean enableBatchMultiCallOp;
    private CustomInstoreParam customInstoreParam;
    private boolean enableSequenceInstore;
    private boolean enableRowStatistics;
    /**
     * These three tuning values are held as text; nothing here parses or range-checks them, so a
     * non-numeric value passes through untouched.
     */
    private String cusValidateBatchSize;
    private String cusValidateMaxThread;
    private String cusQueueSize;

    public AfterInitContextArgs(ImportContext importContext) {
        super(importContext);
    }

    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    /**
     * 多实体数据库操作顺序，插件可直接修改该列表
     */
    public List<String> getMultiEntityDbTranSeq() {
        return multiEntityDbTranSeq;
    }

    /**
     * Replaces the list reference, whereas editing the list returned by the getter changes the
     * existing list in place.
     */
    public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
        this.multiEntityDbTranSeq = multiEntityDbTranSeq;
    }

    public Set<String> getExcludeMultiEntityDbTran() {
        return excludeMultiEntityDbTran;
    }

    public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
        this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
    }

    public String getSubmitOP() {
        return submitOP;
    }

    public void setSubmitOP(String submitOP) {
        this.submitOP = submitOP;
    }

    public Integer getCallopStandExpense() {
        return callopStandExpense;
    }

    public void setCallopStandExpense(Integer callopStandExpense) {
        this.callopStandExpense = callopStandExpense;
    }

    public Boolean getDisableRepeatDataValidator() {
        return disableRepeatDataValidator;
    }

    public void setDisableRepeatDataValidator(Boolean disableRepeatDataValidator) {
        this.disableRepeatDataValidator = disableRepeatDataValidator;
    }

    public boolean getEnableBatchMultiCallOp() {
        return enableBatchMultiCallOp;
    }

    public void setEnableBatchMultiCallOp(boolean enableBatchMultiCallOp) {
        this.enableBatchMultiCallOp = enableBatchMultiCallOp;
    }

    public CustomInstoreParam getCustomInstoreParam() {
        return customInstoreParam;
    }

    public void setCustomInstoreParam(CustomInstoreParam customInstoreParam) {
        this.customInstoreParam = customInstoreParam;
    }

    public boolean isEnableSequenceInstore() {
        return enableSequenceInstore;
    }

    public void setEnableSequenceInstore(boolean enableSequenceInstore) {
        this.enableSequenceInstore = enableSequenceInstore;
    }

    public boolean isEnableRowStatistics() {
        return enableRowStatistics;
    }

    public void setEnableRowStatistics(boolean enableRowStatistics) {
        this.enableRowStatistics = enableRowStatistics;
    }

    public String getCusValidateBatchSize() {
        return cusValidateBatchSize;
    }

    public void setCusValidateBatchSize(String cusValidateBatchSize) {
        this.cusValidateBatchSize = cusValidateBatchSize;
    }

    public String getCusValidateMaxThread() {
        return cusValidateMaxThread;
    }

    public void setCusValidateMaxThread(String cusValidateMaxThread) {
        this.cusValidateMaxThread = cusValidateMaxThread;
    }

    public String getCusQueueSize() {
        return cusQueueSize;
    }

    public void setCusQueueSize(String cusQueueSize) {
        this.cusQueueSize = cusQueueSize;
    }
}
