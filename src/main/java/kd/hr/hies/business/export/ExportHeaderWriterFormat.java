/*
 * Describes one sheet's header as a mutable tree. It holds the entity and display names, the start
 * column, ordered field keys and per-field sub-column, display and description lists. It also
 * keeps per-field column descriptions and nested next formats. ready orders the fields of the
 * whole tree by the configured key order. Column positions follow from the start column, the field
 * order and the sub-column lists, so changing any of them moves columns.
 */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个sheet（主实体或关联实体）的表头描述，分录及子分录通过next嵌套
 */
public class ExportHeaderWriterFormat {

    /**
     * Set once in the constructor.
     */
    private final String enityName;
    private final String displayName;
    /**
     * First column of this format; columns follow from here in field order.
     */
    private int startColNumber;
    /**
     * Sheet entity whose column map these fields join when columns are laid out.
     */
    private String belongEntityName;
    private boolean mainEntity;
    private boolean entryentity;
    private int rowStartIndex;
    private boolean hasFieldimportdesc;
    /**
     * 字段标识，顺序即列顺序
     */
    private final List<String> fields = new ArrayList<>(16);
    /**
     * Nested formats, walked recursively by ready.
     */
    private final List<ExportHeaderWriterFormat> next = new ArrayList<>(4);
    private final List<F7BdWriteFormat> f7BdWriteFormats = new ArrayList<>(4);
    /**
     * Field key to the keys of its sub-columns, each taking one column in list order.
     */
    private final Map<String, List<String>> flexColumn = new LinkedHashMap<>(16);
    private final Map<String, List<String>> flexColumnDisplay = new LinkedHashMap<>(16);
    private final Map<String, List<String>> flexColumnDesc = new LinkedHashMap<>(16);
    /**
     * 字段标识 -> 列描述
     */
    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>(16);

    public ExportHeaderWriterFormat(String enityName, String displayName, int startColNumber) {
        this.enityName = enityName;
        this.displayName = displayName;
        this.startColNumber = startColNumber;
    }

    /**
     * 按模板配置的字段顺序排列本sheet及各分录的字段，未配置的字段排在后面
     */
    public ExportHeaderWriterFormat ready(Set<String> fieldKeys) {
        // The configured order is the Set's iteration order, so the caller's Set type decides it.
        List<String> order = new ArrayList<>(fieldKeys);
        // List.sort is stable, so unconfigured fields keep their relative order at the end; with
        // keys [b, a] and fields [a, c, b] the result is [b, a, c].
        fields.sort(Comparator.comparingInt(field -> {
            int index = order.indexOf(field);
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
        // Each nested format is sorted by the same keys.
        next.forEach(sub -> sub.ready(fieldKeys));
        // Returns this so the call can be chained.
        return this;
    }

    public String getEnityName() {
        return enityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }

    public String getBelongEntityName() {
        return belongEntityName;
    }

    public void setBelongEntityName(String belongEntityName) {
        this.belongEntityName = belongEntityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return entryentity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }

    public int getRowStartIndex() {
        return rowStartIndex;
    }

    public void setRowStartIndex(int rowStartIndex) {
        this.rowStartIndex = rowStartIndex;
    }

    public boolean isHasFieldimportdesc() {
        return hasFieldimportdesc;
    }

    public void setHasFieldimportdesc(boolean hasFieldimportdesc) {
        this.hasFieldimportdesc = hasFieldimportdesc;
    }

    /**
     * Returns the live list, so callers that reorder or add fields change this header directly.
     */
    public List<String> getFields() {
        return fields;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    /**
     * Live map, shared with callers in the same way as the field list.
     */
    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    public Map<String, List<String>> getFlexColumnDisplay() {
        return flexColumnDisplay;
    }

    public Map<String, List<String>> getFlexColumnDesc() {
        return flexColumnDesc;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }
}
