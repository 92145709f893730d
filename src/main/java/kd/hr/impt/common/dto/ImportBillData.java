package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

/**
 * 解析出的一张单据：实体 -> 行数据的 JSON，及其所在 sheet 与起止行（从1开始，含两端）
 * 普通 JavaBean，可经 fastjson 序列化与反序列化；不重写 equals/hashCode
 */
public class ImportBillData {

    /**
     * Entity id -> rows: the main entity is a JSONObject, a related entity is either a JSONObject
     * or a JSONArray of rows.
     */
    private JSONObject data;

    private String sheetName;

    /**
     * The start row also serves as the bill's key in the set of rows that failed formatting.
     */
    private int startIndex;

    private int endIndex;

    /**
     * Values used during matching: "new", "update", "delete" and "updateandnew".
     */
    private String opType;

    private String mainEntityId;

    /**
     * Set only when the main entity matched exactly one existing record.
     */
    private Object pkId;

    /**
     * 字段名 -> 匹配到的基础资料（JSONObject，或多个不同 id 时为 JSONArray）
     */
    private JSONObject allBaseDataJson = new JSONObject();

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public Object getPkId() {
        return pkId;
    }

    /**
     * JSON gives small numbers back as Integer; they are kept as Long, the type of the entities'
     * pk values, so the id still finds its existing record after a JSON round trip.
     */
    public void setPkId(Object pkId) {
        this.pkId = pkId instanceof Integer ? Long.valueOf((Integer) pkId) : pkId;
    }

    public JSONObject getAllBaseDataJson() {
        return allBaseDataJson;
    }

    public void setAllBaseDataJson(JSONObject allBaseDataJson) {
        this.allBaseDataJson = allBaseDataJson;
    }

    public Object getBaseDataJson(String fieldName) {
        return allBaseDataJson.get(fieldName);
    }

    public void setBaseDataJson(String fieldName, Object baseDataJson) {
        allBaseDataJson.put(fieldName, baseDataJson);
    }
}
