/*
 * Checks an uploaded file's header rows against an import template and returns every problem in
 * one message string. It first verifies that some sheet maps to the template's main entity. Then,
 * for each sheet that has entities, it collects the field codes from the sheet's last header row,
 * the template's importable fields for those entities, and their metadata. Template fields flagged
 * by the inherited must-fill check, and header codes flagged by the inherited reverse check, go to
 * addErrMsg with the sheet name and header line number.
 */
package kd.hr.impt.core.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * 上传文件的模板校验：主实体sheet是否属于当前模板、模板必录字段是否都在字段行、字段行的字段编码是否都在模板中
 */
public class BaseTemplateValidator extends AbstractTemplateValidator {

    /**
     * 校验各sheet的表头行，返回错误信息，无错误时为空串
     *
     * @param sheetEntityMap    sheet名称 -> 实体编码（多个以逗号拼接）
     * @param templateValidater sheet名称 -> 实体编码行、字段行
     * @param ignoreValidateMap 实体 -> 不校验的字段，可为null
     */
    public String validate(DynamicObject tpl, Map<String, String> sheetEntityMap,
                           MultiValueMap<String, Map<Integer, String>> templateValidater,
                           Map<String, List<String>> ignoreValidateMap) {
        StringBuilder errMsg = new StringBuilder();
        // The template's entity id string is the main entity code that is compared with the sheet
        // mappings.
        String mainEntity = tpl.getString("entity.id");
        // 主实体sheet的模板编码或实体编码不符时该sheet不解析，sheet映射中就没有主实体
        if (sheetEntityMap.values().stream().noneMatch(numbers -> Arrays.asList(numbers.split(",")).contains(mainEntity))) {
            addErrMsg("-3", errMsg, "", 0, new ArrayList<>(Arrays.asList(mainEntity)));
        }
        templateValidater.forEach((sheetName, rows) -> {
            // 没有实体的sheet不导入，无需校验
            if (sheetEntityMap.get(sheetName) == null) {
                return;
            }
            List<String> entities = Arrays.asList(sheetEntityMap.get(sheetName).split(","));
            // 字段行是解析的最后一行：主实体sheet第5行，其他sheet第4行
            int line = entities.contains(mainEntity) ? 5 : 4;
            // Field codes come from the last parsed row, normalised by HIESUtil.getSplitValue,
            // with blanks dropped and header order kept.
            Set<String> fields = rows.get(rows.size() - 1).values().stream().map(HIESUtil::getSplitValue)
                    .filter(StringUtils::isNotBlank).collect(Collectors.toCollection(LinkedHashSet::new));

            Map<String, DynamicObject> tplFields = new LinkedHashMap<>();
            Map<String, IDataEntityProperty> props = new HashMap<>();
            List<IDataEntityProperty> bdFields = new ArrayList<>();
            Set<String> entries = new HashSet<>();
            Set<String> ignores = new HashSet<>();
            for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
                // Only non-root tree rows (pid not 0) that are marked for import and belong to one
                // of this sheet's entities are kept.
                if (row.getLong("pid") != 0L && row.getBoolean("isimport") && entities.contains(row.getString("childentity"))) {
                    tplFields.put(row.getString("fieldnumber"), row);
                }
            }
            for (String entity : entities) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
                // putIfAbsent keeps the first entity's property when two entities share a field
                // key.
                entityType.getAllFields().forEach(props::putIfAbsent);
                entries.addAll(entityType.getAllEntities().keySet());
                bdFields.addAll(getBDFields(entity));
                if (ignoreValidateMap != null && ignoreValidateMap.get(entity) != null) {
                    ignores.addAll(ignoreValidateMap.get(entity));
                }
            }

            List<String> errInfoList = new ArrayList<>();
            tplFields.forEach((field, row) -> {
                // The suffix is built from the row's imptattr and the field metadata; the metadata
                // may be null for a key unknown to these entities.
                String fieldSuffix = getFieldSuffix(row.getString("imptattr"), props.get(field));
                if (row.getBoolean("ismustinput") && !ignores.contains(field)
                        && hasMustFillFieldContains(fieldSuffix, fields, field)) {
                    errInfoList.add(field);
                }
            });
            addErrMsg("2", errMsg, sheetName, line, errInfoList);

            for (String field : fields) {
                String levelOneKey = MethodUtil.getLevelOneKey(field);
                DynamicObject row = tplFields.get(levelOneKey);
                // 分录内码、树形分录上级内码按解析时的键（<分录>_id、<分录>_pid）校验
                String key = entries.contains(levelOneKey) ? field.replace('.', '_') : field;
                // Each header code that is not ignored goes to the inherited hasReversalContains,
                // together with the entry keys, base-data fields, template field keys and
                // metadata; a true result records the code.
                if (!ignores.contains(field) && hasReversalContains(entries, bdFields,
                        row == null ? null : row.getString("imptattr"), tplFields.keySet(), key, props.get(levelOneKey))) {
                    errInfoList.add(field);
                }
            }
            addErrMsg("3", errMsg, sheetName, line, errInfoList);
        });
        // An empty string means every check passed.
        return errMsg.toString();
    }
}
