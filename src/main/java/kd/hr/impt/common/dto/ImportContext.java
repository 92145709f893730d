/*
 * Holds the settings, file details, sheet layout, progress counters and stop flags of one import
 * task. Most members are plain getters and setters. Getters hand out the live maps, lists and
 * counters, so callers update the shared state in place. Fields used across threads are volatile,
 * AtomicInteger or ConcurrentHashMap; the rest are plain fields with no synchronisation.
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * 一次导入任务的上下文，由解析、校验、入库、监控、报告及插件线程共享
 */
public class ImportContext {

    private String appId;
    private String serviceAppId;
    private String mainFormId;
    private String pageId;
    /**
     * Both ids are boxed Longs, so they read as null until set.
     */
    private Long taskPkId;
    private Long tplPkid;
    /**
     * Stored as given and returned unchanged by getRc.
     */
    private RequestContext rc;
    /**
     * A primitive, so it reads false until setRecoveryTask is called, and a null argument also
     * leaves it false.
     */
    private boolean recoveryTask;

    private DynamicObject tpl;
    /**
     * The same nested map type is taken by the new-or-update analysis in ImportServiceHelper.
     */
    private Map<String, Map<String, DynamicObject>> tplFieldConfig;
    private Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName;
    private MainEntityType entityType;
    private DynamicObject sysParam;
    /**
     * Maps an entity id to a comma-separated list of unique fields.
     * ImportServiceHelper.loadByUniqueValue splits it and ANDs the fields, and an entity with no
     * entry falls back to matching by id.
     */
    private Map<String, String> entityIdToUniqueValMap;
    private List<String> multiEntityDbTranSeq;
    private Set<String> excludeMultiEntityDbTran;
    private Map<String, String> entityRelationField;

    /**
     * Holds null values written back by plugins, so it is a HashMap.
     */
    private Map<String, Object> extOption = new HashMap<>();
    /**
     * Final, so it lives as long as the context; there is no setter. Unlike extOption,
     * ConcurrentHashMap rejects null keys and null values, so puts of null throw
     * NullPointerException.
     */
    private final ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>();
    /**
     * Starts as an empty list, so getUserPluginInstances returns a list until a setter call
     * replaces it.
     */
    private List<HRImportPlugin> userPluginInstances = new ArrayList<>();
    private CustomInstoreParam customInstoreParam;
    private boolean enableBatchMultiCallOp;
    private boolean enableSequenceInstore;
    private boolean enableRowStatistics;
    /**
     * These three settings are kept as raw strings and stay null until set.
     */
    private String cusValidateBatchSize;
    private String cusValidateMaxThread;
    private String cusQueueSize;

    /**
     * These three flags default to false and have no volatile marking.
     */
    private boolean serialModel;
    private boolean needRelationInStoreForMEMS;
    private boolean sMPartInstore;
    /**
     * Volatile, so a stop flag set on one thread is seen by other threads that poll
     * isSysTerminator or isUserHasTerminator, without locking.
     */
    private volatile boolean sysTerminator;
    private volatile boolean userHasTerminator;

    private String filePath;
    /**
     * Volatile, like the two error file names below, so a path set by one thread is visible to
     * threads that read it later.
     */
    private volatile String fileLocalPath;
    private String fileName;
    private Long fileSize;
    private String fileType;
    private volatile String errorFileForAllData;
    private volatile String errorFileForErrorData;

    private Map<String, String> sheetEntityMap;
    private Map<String, Integer> sheetRowCountMap;
    private List<String> effectSheetNames;
    /**
     * These two maps are final and concurrent. Several threads can put sheet entries into them,
     * and the getters always return the same instance.
     */
    private final Map<String, Integer> readRowOfSheetName = new ConcurrentHashMap<>();
    private final Map<String, Integer> sheetDataSizeMap = new ConcurrentHashMap<>();

    /**
     * These counters have no setters. Callers change them through the returned AtomicInteger, for
     * example with incrementAndGet, which updates atomically across threads.
     */
    private final AtomicInteger finishedBillCount = new AtomicInteger();
    private final AtomicInteger successedBillCount = new AtomicInteger();
    private final AtomicInteger finishedValidateBillCount = new AtomicInteger();
    private final AtomicInteger successedValidateBillCount = new AtomicInteger();
    /**
     * Volatile, so a total set by one thread is visible to threads reading progress.
     */
    private volatile int totalBillCount;
    /**
     * Not volatile, unlike totalBillCount. setTotalRowCount stores it as an int.
     */
    private int totalRowCount;
    private volatile int finishedRowCount;

    /**
     * Starts as a new ImportLog. ImportServiceHelper.tipEntryIdExists takes it from here to write
     * error 31 rows.
     */
    private ImportLog importLog = new ImportLog();
    /**
     * Volatile, so a container assigned by one thread is seen by others as soon as they read the
     * field.
     */
    private volatile BaseDataContainer baseDataContainer;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Long getTaskPkId() {
        return taskPkId;
    }

    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }

    public Long getTplPkid() {
        return tplPkid;
    }

    public void setTplPkid(Long tplPkid) {
        this.tplPkid = tplPkid;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    /**
     * The request parameter may be absent; null means not a recovery task.
     */
    public void setRecoveryTask(Boolean recoveryTask) {
        this.recoveryTask = Boolean.TRUE.equals(recoveryTask);
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
        return tplFieldConfig;
    }

    public void setTplFieldConfig(Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        this.tplFieldConfig = tplFieldConfig;
    }

    public Map<String, Map<String, Map<String, Object>>> getEntityBdFieldMainPropName() {
        return entityBdFieldMainPropName;
    }

    public void setEntityBdFieldMainPropName(Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName) {
        this.entityBdFieldMainPropName = entityBdFieldMainPropName;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setSysParam(DynamicObject sysParam) {
        this.sysParam = sysParam;
    }

    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    public List<String> getMultiEntityDbTranSeq() {
        return multiEntityDbTranSeq;
    }

    public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
        this.multiEntityDbTranSeq = multiEntityDbTranSeq;
    }

    public Set<String> getExcludeMultiEntityDbTran() {
        return excludeMultiEntityDbTran;
    }

    public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
        this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
    }

    public Map<String, String> getEntityRelationField() {
        return entityRelationField;
    }

    public void setEntityRelationField(Map<String, String> entityRelationField) {
        this.entityRelationField = entityRelationField;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }

    /**
     * Replaces the whole map, so references obtained earlier from getExtOption no longer see later
     * puts.
     */
    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    /**
     * Returns the concrete ConcurrentHashMap, so callers can use its atomic methods such as
     * putIfAbsent.
     */
    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public List<HRImportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HRImportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public CustomInstoreParam getCustomInstoreParam() {
        return customInstoreParam;
    }

    public void setCustomInstoreParam(CustomInstoreParam customInstoreParam) {
        this.customInstoreParam = customInstoreParam;
    }

    public boolean isEnableBatchMultiCallOp() {
        return enableBatchMultiCallOp;
    }

    public void setEnableBatchMultiCallOp(boolean enableBatchMultiCallOp) {
        this.enableBatchMultiCallOp = enableBatchMultiCallOp;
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

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public boolean isNeedRelationInStoreForMEMS() {
        return needRelationInStoreForMEMS;
    }

    public void setNeedRelationInStoreForMEMS(boolean needRelationInStoreForMEMS) {
        this.needRelationInStoreForMEMS = needRelationInStoreForMEMS;
    }

    public boolean issMPartInstore() {
        return sMPartInstore;
    }

    public void setsMPartInstore(boolean sMPartInstore) {
        this.sMPartInstore = sMPartInstore;
    }

    public boolean isSysTerminator() {
        return sysTerminator;
    }

    public void setSysTerminator(boolean sysTerminator) {
        this.sysTerminator = sysTerminator;
    }

    public boolean isUserHasTerminator() {
        return userHasTerminator;
    }

    public void setUserHasTerminator(boolean userHasTerminator) {
        this.userHasTerminator = userHasTerminator;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getErrorFileForAllData() {
        return errorFileForAllData;
    }

    public void setErrorFileForAllData(String errorFileForAllData) {
        this.errorFileForAllData = errorFileForAllData;
    }

    public String getErrorFileForErrorData() {
        return errorFileForErrorData;
    }

    public void setErrorFileForErrorData(String errorFileForErrorData) {
        this.errorFileForErrorData = errorFileForErrorData;
    }

    public Map<String, String> getSheetEntityMap() {
        return sheetEntityMap;
    }

    public void setSheetEntityMap(Map<String, String> sheetEntityMap) {
        this.sheetEntityMap = sheetEntityMap;
    }

    public Map<String, Integer> getSheetRowCountMap() {
        return sheetRowCountMap;
    }

    public void setSheetRowCountMap(Map<String, Integer> sheetRowCountMap) {
        this.sheetRowCountMap = sheetRowCountMap;
    }

    public List<String> getEffectSheetNames() {
        return effectSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    /**
     * sheet名 -> 首个数据行的行号（从1开始）
     */
    public Map<String, Integer> getReadRowOfSheetName() {
        return readRowOfSheetName;
    }

    /**
     * sheet名 -> 解析出的数据行数
     */
    public Map<String, Integer> getSheetDataSizeMap() {
        return sheetDataSizeMap;
    }

    /**
     * Counters are returned as AtomicInteger objects rather than int snapshots, so the caller
     * holds the shared counter itself.
     */
    public AtomicInteger getFinishedBillCount() {
        return finishedBillCount;
    }

    public AtomicInteger getSuccessedBillCount() {
        return successedBillCount;
    }

    public AtomicInteger getFinishedValidateBillCount() {
        return finishedValidateBillCount;
    }

    public AtomicInteger getSuccessedValidateBillCount() {
        return successedValidateBillCount;
    }

    public int getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    /**
     * The request parameter may be absent; null counts as 0.
     */
    public void setTotalRowCount(Integer totalRowCount) {
        this.totalRowCount = totalRowCount == null ? 0 : totalRowCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    /**
     * The volatile write publishes the container to every thread that reads getBaseDataContainer
     * afterwards.
     */
    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }
}
