/*
 * Describes one reference sheet written for a base-data field: its name, order and source entity,
 * the header texts for the name, number and combined columns, and the value lists under each
 * header. Extra columns sit in an insertion-ordered map from header text to column values, so they
 * come out in the order they were added. The class only stores what a writer puts in and checks
 * nothing, so any list or header that is never set stays null.
 */
package kd.hr.hies.business.export;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 基础资料引用sheet的描述：一个issheet="1"的基础资料字段对应一个sheet
 */
public class F7BdWriteFormat {

    private String sheetName;
    /**
     * 字段标识
     */
    private String number;
    private String baseEntityId;
    /**
     * A plain int, so a sheet whose order was never set reads as 0.
     */
    private int seq;
    private String headNameText;
    private String headNumberText;
    /**
     * 仅imptattr为number_name时有值
     */
    private String headNumberAndNameText;
    /**
     * The name, number and combined value lists are separate objects; this class does not compare
     * their lengths.
     */
    private List<String> nameValList;
    private List<String> numberValList;
    private List<String> numberAndNameValList;
    /**
     * 附加列：列头 -> 列值
     */
    private LinkedHashMap<String, List<Object>> extColMap;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getHeadNameText() {
        return headNameText;
    }

    public void setHeadNameText(String headNameText) {
        this.headNameText = headNameText;
    }

    public String getHeadNumberText() {
        return headNumberText;
    }

    public void setHeadNumberText(String headNumberText) {
        this.headNumberText = headNumberText;
    }

    public String getHeadNumberAndNameText() {
        return headNumberAndNameText;
    }

    public void setHeadNumberAndNameText(String headNumberAndNameText) {
        this.headNumberAndNameText = headNumberAndNameText;
    }

    public List<String> getNameValList() {
        return nameValList;
    }

    public void setNameValList(List<String> nameValList) {
        this.nameValList = nameValList;
    }

    public List<String> getNumberValList() {
        return numberValList;
    }

    public void setNumberValList(List<String> numberValList) {
        this.numberValList = numberValList;
    }

    public List<String> getNumberAndNameValList() {
        return numberAndNameValList;
    }

    public void setNumberAndNameValList(List<String> numberAndNameValList) {
        this.numberAndNameValList = numberAndNameValList;
    }

    /**
     * Returns the stored map itself rather than a copy, so a caller that edits it changes this
     * object.
     */
    public LinkedHashMap<String, List<Object>> getExtColMap() {
        return extColMap;
    }

    public void setExtColMap(LinkedHashMap<String, List<Object>> extColMap) {
        this.extColMap = extColMap;
    }
}
