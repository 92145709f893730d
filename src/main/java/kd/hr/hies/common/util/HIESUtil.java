/*
 * Stateless helpers for import and export: some decide which plugins or storage flow apply, some
 * parse or format cell text, and others read template configuration, system parameters or
 * referenced base data. Nothing is cached, so every database-backed method reads fresh on each
 * call.
 */
package kd.hr.hies.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.business.ImportServiceHelper;

/**
 * 导入导出公共工具
 */
public class HIESUtil {

    private static final Log LOG = LogFactory.getLog(HIESUtil.class);

    /**
     * 实体是否为历史版本模型（需加载历史模型导入插件）
     */
    public static boolean needLoadHisModelPlugin(String entityNumber) {
        return ImportServiceHelper.hasHis(entityNumber);
    }

    /**
     * 实体是否为组织、岗位等需加载组织过滤插件的实体
     */
    public static boolean needLoadOdcFilterPlugin(String entityNumber, List<String> odcFilterEntityIds) {
        // A null list counts as no entity needing the filter plugin.
        return odcFilterEntityIds != null && odcFilterEntityIds.contains(entityNumber);
    }

    /**
     * 系统参数中配置的全局导入插件，JSON数组：[{"ClassName": "...", "Enabled": true}]
     */
    public static String getGlobalPlugins() {
        // Loads the single parameter record with no filter; with no record the method returns null
        // rather than an empty array.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", (QFilter[]) null);
        return sysparam == null ? null : sysparam.getString("globalplugins");
    }

    /**
     * 表头标识单元格“名称#编码”取最后一个#之后的编码；没有#时取整个单元格；空单元格返回""
     */
    public static String getSplitValue(String cellText) {
        if (cellText == null || cellText.trim().isEmpty()) {
            return "";
        }
        // The text after the last # is trimmed, e.g. "Dept A# D001 " gives "D001"; a trailing #
        // gives "".
        return cellText.substring(cellText.lastIndexOf('#') + 1).trim();
    }

    /**
     * 列数转Excel列字母：1 -> A，26 -> Z，27 -> AA
     */
    public static String tranDecimalToBase26(int n) {
        StringBuilder letters = new StringBuilder();
        while (n > 0) {
            // Decrementing before the remainder makes this base 26 with no zero digit: 27 becomes
            // 26, giving A with 1 left, then 0 gives A, so AA. Zero or negative input returns "".
            n--;
            letters.insert(0, (char) ('A' + n % 26));
            n /= 26;
        }
        return letters.toString();
    }

    public static String formatException(Throwable t) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the cause chain, so the text covers wrapped exceptions.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 模板字段配置：实体 -> 字段标识 -> 模板字段行。字段行按childentity分组，pid为0的行的fieldnumber是实体编码
     */
    public static Map<String, Map<String, DynamicObject>> getTplFieldConfig(DynamicObject tpl) {
        Map<String, Map<String, DynamicObject>> config = new LinkedHashMap<>(8);
        // Seeding entities first keeps the main entity first and gives every template entity an
        // entry, even one with no field rows.
        for (String entity : MethodUtil.getTplAllEntitys(tpl)) {
            config.put(entity, new LinkedHashMap<>(16));
        }
        Map<String, String> groupEntity = new LinkedHashMap<>(8);
        Map<String, Map<String, DynamicObject>> groupFields = new LinkedHashMap<>(8);
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            String group = row.getString("childentity");
            // A pid 0 row maps its group to an entity number; every other row is a field of its
            // group.
            if (row.getLong("pid") == 0L) {
                groupEntity.put(group, row.getString("fieldnumber"));
            } else {
                groupFields.computeIfAbsent(group, key -> new LinkedHashMap<>(16)).put(row.getString("fieldnumber"), row);
            }
        }
        // A group with no pid 0 row uses the group name as its entity key, and is added at the end
        // if new; within a group, a repeated fieldnumber keeps the later row.
        groupFields.forEach((group, fields) -> config.computeIfAbsent(groupEntity.getOrDefault(group, group),
                key -> new LinkedHashMap<>(16)).putAll(fields));
        return config;
    }

    /**
     * 多实体多sheet模板且关联实体配置了关联字段时，需先暂存再按关联顺序入库
     */
    public static boolean needRelationInStoreForMEMS(DynamicObject tpl) {
        // Only MEMS templates qualify; one relation with both sides set is enough.
        if (!"MEMS".equals(tpl.getString("entitytype"))) {
            return false;
        }
        for (DynamicObject relation : tpl.getDynamicObjectCollection("entityrelation")) {
            if (!isBlank(relation.getString("relationleftprop")) && !isBlank(relation.getString("relationrightprop"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查询引用的基础资料，结果集总是包含id列
     */
    public static DataSet smartQueryF7(String baseEntityNumber, Set<String> selectFields, QFilter[] filters,
            boolean isQueryProp, String logKey) {
        Set<String> fields = new LinkedHashSet<>(16);
        // id goes in first, so it leads the select list and is not repeated if the caller also
        // asks for it, e.g. {number, id} gives "id,number".
        fields.add("id");
        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        String select = String.join(",", fields);
        LOG.info("{}_smartQueryF7,baseEntity:{},isQueryProp:{},select:{}", logKey, baseEntityNumber, isQueryProp, select);
        return new HRBaseServiceHelper(baseEntityNumber).queryDataSet("HIESUtil.smartQueryF7_" + logKey, select, filters);
    }

    /**
     * 导入的日期时间值转为Timestamp：毫秒数、Date、LocalDateTime或文本（yyyy-MM-dd[ HH:mm[:ss]]，/分隔亦可）
     */
    public static Object tranImptDateTimeProp(Object value, DateTimeProp prop, DynamicObject bill) {
        if (value == null || value instanceof String && isBlank((String) value)) {
            return null;
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        // Slashes and a T separator are normalized and digit-only text is read as epoch
        // milliseconds. After that, 10 characters (date only) get " 00:00:00" appended and 16
        // characters (to minutes) get ":00". Timestamp.valueOf throws IllegalArgumentException for
        // any other shape.
        String text = value.toString().trim().replace('/', '-').replace('T', ' ');
        if (text.matches("-?\\d+")) {
            return new Timestamp(Long.parseLong(text));
        }
        if (text.length() == 10) {
            text = text + " 00:00:00";
        } else if (text.length() == 16) {
            text = text + ":00";
        }
        return Timestamp.valueOf(text);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
