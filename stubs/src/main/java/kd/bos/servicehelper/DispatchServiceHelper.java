// Stand-in for the host platform: calls platform services by name; answered from stand-in permission entities.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;

/**
 * Services served:
 * <ul>
 * <li>PermissionService.getDataRuleScript(userId, appId, entity, permItemId, params): String rule of perm_datarule, "1=1" when none;</li>
 * <li>PermissionService.getDataRule(userId, appId, entity, permItemId, params) and
 * getDataRuleForBdProp(userId, appId, entity, propKey, permItemId, params): the rule as a QFilter, null when none;</li>
 * <li>PermissionService.getFieldControlRules(userId, appId, entity): from perm_fieldcontrol;</li>
 * <li>IBaseDataService.getBaseDataFilter(baseEntity, Long org | List&lt;Long&gt; orgs[, removeDup]): from bd_assign.</li>
 * </ul>
 */
public class DispatchServiceHelper {

    /** Permission items (new, update, delete, view) by the op types the perm_datarule records name. */
    private static final Map<String, String> OP_TYPES = Map.of("47156aff000000ac", "new", "4715a0df000000ac", "update",
            "4715e1f1000000ac", "delete", "47150e89000000ac", "view");

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        switch (serviceName + "." + methodName) {
            case "PermissionService.getDataRuleScript":
                return ruleText(dataRules(args[0], (String) args[2], (String) args[3], null));
            case "PermissionService.getDataRule":
                return ruleFilter(dataRules(args[0], (String) args[2], (String) args[3], null));
            case "PermissionService.getDataRuleForBdProp":
                return ruleFilter(dataRules(args[0], (String) args[2], (String) args[4], (String) args[3]));
            case "PermissionService.getFieldControlRules":
                return fieldControlRules(args[0], (String) args[2]);
            case "IBaseDataService.getBaseDataFilter":
                return baseDataFilter((String) args[0], args[1] instanceof Collection ? (Collection<?>) args[1] : Collections.singletonList(args[1]));
            default:
                throw new KDBizException("No stand-in service " + serviceName + "." + methodName);
        }
    }

    /** The rules of perm_datarule (user, entity, optype, prop, rule) for the user, entity and permission item; prop null = the entity's own rules. */
    private static List<String> dataRules(Object userId, String entity, String permItemId, String prop) {
        DynamicObject[] records = BusinessDataServiceHelper.load("perm_datarule", "user,entity,optype,prop,rule", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("entity", "=", entity),
                new QFilter("optype", "=", OP_TYPES.getOrDefault(permItemId, permItemId))});
        List<String> rules = new ArrayList<>();
        for (DynamicObject record : records == null ? new DynamicObject[0] : records) {
            String recordProp = record.getString("prop");
            boolean ownRule = recordProp == null || recordProp.trim().isEmpty();
            if (prop == null ? ownRule : prop.equals(recordProp)) {
                rules.add(record.getString("rule"));
            }
        }
        return rules;
    }

    /** Several rules grant the union of what each allows. */
    private static String ruleText(List<String> rules) {
        if (rules.isEmpty()) {
            return "1=1";
        }
        return rules.size() == 1 ? rules.get(0) : "(" + String.join(") or (", rules) + ")";
    }

    private static QFilter ruleFilter(List<String> rules) {
        return rules.isEmpty() ? null : FormulaEngine.toQFilter(ruleText(rules));
    }

    /** perm_fieldcontrol (user, entity, field, mode): mode "read" = the field can be neither read nor written, else it cannot be written. */
    private static FieldControlRules fieldControlRules(Object userId, String entity) {
        DynamicObject[] records = BusinessDataServiceHelper.load("perm_fieldcontrol", "user,entity,field,mode",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("entity", "=", entity)});
        List<FieldControlRuleDto> dtos = new ArrayList<>();
        if (records != null && records.length > 0) {
            Set<String> canNotRead = new LinkedHashSet<>();
            Set<String> canNotWrite = new LinkedHashSet<>();
            for (DynamicObject record : records) {
                if ("read".equals(record.getString("mode"))) {
                    canNotRead.add(record.getString("field"));
                }
                canNotWrite.add(record.getString("field"));
            }
            dtos.add(new FieldControlRuleDto(new FieldControlRule(canNotRead, canNotWrite)));
        }
        return new FieldControlRules(dtos);
    }

    /** bd_assign (entity, org, dataid): the base data assigned to any of the orgs; all of it when the entity has no assignment. */
    private static QFilter baseDataFilter(String baseEntity, Collection<?> orgIds) {
        DynamicObject[] records = BusinessDataServiceHelper.load("bd_assign", "entity,org,dataid",
                new QFilter[]{new QFilter("entity", "=", baseEntity)});
        if (records == null || records.length == 0) {
            return new QFilter("1", "=", 1);
        }
        Set<Long> orgs = new HashSet<>();
        orgIds.forEach(org -> orgs.add(org == null ? null : ((Number) org).longValue()));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject record : records) {
            if (orgs.contains(record.getLong("org"))) {
                ids.add(record.getLong("dataid"));
            }
        }
        return new QFilter("id", "in", new ArrayList<>(ids));
    }
}
