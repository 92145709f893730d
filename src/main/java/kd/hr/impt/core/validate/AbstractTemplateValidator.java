/*
 * Checks uploaded import templates against entity metadata and builds the error text for problems
 * it finds. addErrMsg turns a numeric type code plus the sheet, row and collected field names into
 * one localized message line, then empties the collection so the caller can gather the next batch.
 * getFieldSuffix works out which column suffix a field should carry for a given basedata display
 * format. hasMustFillFieldContains and hasReversalContains use such names to decide whether a
 * field is missing from, or unknown to, the column set. getBDFields supplies the basedata property
 * list that the reversal check scans.
 */
package kd.hr.impt.core.validate;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state, so every method depends only on its arguments and on the metadata or language
 * context it reads.
 */
public abstract class AbstractTemplateValidator {

    @ExcludeFromJacocoGeneratedReport
    protected void addErrMsg(String type, StringBuilder errMsg, String sheetName, int line, Collection<String> errInfoList) {
        // An empty collection adds nothing to errMsg and leaves it as it was.
        if (errInfoList.size() == 0) {
            return;
        }

        // The comma-joined names fill the third placeholder of the row-level messages. Example: a
        // collection holding "name" and "number" gives "name,number".
        String err = String.join(",", errInfoList);
        // Each code picks a resource key in the hrmp-hies-import project, and every branch appends
        // a line separator after its text. Codes -5, -4, -3 and 0 fill in no sheet, row or field
        // name. Code -1 uses only the sheet name, and -2 uses the sheet and row. An unknown code
        // appends nothing but still clears the list.
        switch (type) {
            case "-6":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到“%1$s”页第%2$s行的模板编码“%3$s”对应的模板未启用，请检查上传文件。",
                        "BaseTemplateValidator_17", "hrmp-hies-import", new Object[0]), sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-5":
                errMsg.append(ResManager.loadKDString("系统检测到上传文件不属于当前页面对应的导入模板，请使用正确的导入模板。",
                        "BaseTemplateValidator_13", "hrmp-hies-import", new Object[0]))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-4":
                errMsg.append(ResManager.loadKDString("系统检测到您没有该导入模板的使用权限，如需继续导入，请联系管理员。",
                        "BaseTemplateValidator_12", "hrmp-hies-import", new Object[0]))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-3":
                errMsg.append(ResManager.loadKDString("系统检测到上传文件不属于当前页面对应的导入模板，请使用正确的导入模板。",
                        "BaseTemplateValidator_11", "hrmp-hies-import", new Object[0]))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-2":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到“%1$s”Sheet页前%2$s行固定行存在缺失，请检查上传文件。",
                        "BaseTemplateValidator_10", "hrmp-hies-import", new Object[0]), sheetName, line))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-1":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到“%1$s”页前10行无数据，判断为空文件，请检查上传文件。",
                        "BaseTemplateValidator_0", "hrmp-hies-import", new Object[0]), sheetName))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "0":
                errMsg.append(String.format(ResManager.loadKDString("导入模板中缺失模板编码信息，请检查上传文件。",
                        "BaseTemplateValidator_1", "hrmp-hies-import", new Object[0]), sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "1":
                // Code 1 reports only the first collected name, not the joined list.
                err = errInfoList.stream().findFirst().get();
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到“%1$s”Sheet页第%2$s行实体或单据体编码“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_2", "hrmp-hies-import", new Object[0]), sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "2":
                // These branches format with Locale.ROOT, while the others use the default locale.
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未检测到“%1$s”Sheet页第%2$s行的必填字段“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_3", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "3":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件“%1$s”Sheet页第%2$s行中的“%3$s”字段编码与系统配置的导入模板不匹配，请检查上传文件。",
                        "BaseTemplateValidator_4", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "4":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统在上传文件的“%1$s”Sheet页第%2$s行未检测到字段“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_5", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "5":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到“%1$s”Sheet页第%2$s行实体编码“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_6", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "6":
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到“%1$s”Sheet页第%2$s行单据体编码“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_7", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "7":
                errMsg.append(String.format(ResManager.loadKDString("系统中未检测到“%1$s”Sheet页第%2$s行的必填字段“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_8", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "8":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到上传文件“%1$s”Sheet页第%2$s行中的“%3$s”字段编码与系统配置的导入模板不匹配，请检查上传文件。",
                        "BaseTemplateValidator_9", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "9":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件“%1$s”Sheet页第%2$s行中的“%3$s”字段编码与系统不匹配，请检查上传文件。",
                        "BaseTemplateValidator_14", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "10":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到“%1$s”Sheet页第%2$s行实体编码“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_15", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "11":
                errMsg.append(String.format(ResManager.loadKDString("系统检查到“%1$s”Sheet页第%2$s行缺少实体或单据体编码“%3$s“，请检查上传文件。",
                        "BaseTemplateValidator_16", "hrmp-hies-import", new Object[0]),
                        sheetName, line, err))
                        .append(HIESConstant.LINE_SEPARATOR);
                break;
            default:
                break;
        }
        // Clearing runs for every code, so callers must not expect the names to survive this call.
        errInfoList.clear();
    }

    /**
     * 获取这几个字段的后缀
     */
    @ExcludeFromJacocoGeneratedReport
    protected String getFieldSuffix(String bdFormat, IDataEntityProperty fieldProp) {
        // Stays empty when no rule below matches, which callers treat as "no suffix".
        String fieldSuffix = "";

        // Multilingual text columns carry the current language as a suffix, whatever bdFormat is.
        if (fieldProp instanceof MuliLangTextProp) {
            fieldSuffix = "." + Lang.get().toString();
        } else if (!"number_name".equals(bdFormat) && fieldProp instanceof IQueryProp) {
            String baseEntityId = ((IQueryProp) fieldProp).getBaseEntityId();
            if ("hrpi_depempf7query".equals(baseEntityId) || "hrpi_employeef7query".equals(baseEntityId) || "hrpi_personf7query".equals(baseEntityId)) {
                // The suffix is the format text itself. Example: bdFormat "number" on an
                // hrpi_personf7query field gives ".number".
                fieldSuffix = "." + bdFormat;
            }
        } else if ("number".equals(bdFormat) && fieldProp instanceof BasedataProp) {
            // 基础资料取编码
            fieldSuffix = "." + ((RefEntityType) ((BasedataProp) fieldProp).getComplexType()).getNumberProperty();
        } else if ("name".equals(bdFormat) && fieldProp instanceof BasedataProp) {
            // 基础资料取名称
            fieldSuffix = "." + ((RefEntityType) ((BasedataProp) fieldProp).getComplexType()).getNameProperty();
        } else if ("id".equals(bdFormat) && fieldProp instanceof BasedataProp) {
            // An "id" format always gives ".id", whatever the referenced entity is.
            fieldSuffix = ".id";
        } else if ("number".equals(bdFormat) && fieldProp instanceof MulBasedataProp) {
            // 基础资料取编码
            fieldSuffix = "." + ((RefEntityType) ((MulBasedataProp) fieldProp).getComplexType()).getNumberProperty();
        } else if ("name".equals(bdFormat) && fieldProp instanceof MulBasedataProp) {
            // 基础资料取名称
            fieldSuffix = "." + ((RefEntityType) ((MulBasedataProp) fieldProp).getComplexType()).getNameProperty();
        } else if ("id".equals(bdFormat) && fieldProp instanceof MulBasedataProp) {
            fieldSuffix = ".id";
        }
        return fieldSuffix;
    }


    @ExcludeFromJacocoGeneratedReport
    protected boolean hasMustFillFieldContains(String fieldSuffix, Collection<String> fieldCollection, String field) {
        // A null collection reports "not missing", so no error is raised.
        if (fieldCollection == null) {
            return false;
        }
        // 没有后缀
        if (StringUtils.isBlank(fieldSuffix)) {
            // With no suffix, a column counts as present if it appears bare or with the _id or
            // _tag ending. For "org", any of "org", "org_id" or "org_tag" will do.
            if (fieldCollection.contains(field)) {
                return false;
            }
            if (fieldCollection.contains(field + "_id")) {
                return false;
            }
            if (fieldCollection.contains(field + "_tag")) {
                return false;
            }
            return true;
        } else {
            // With a suffix only the exact combined name counts. For "org" with ".number", only
            // "org.number" satisfies it.
            return !fieldCollection.contains(field + fieldSuffix);
        }
    }

    /**
     * 检查头部offset字段是否存在于数据包，即是返回false，反之亦然
     */
    protected boolean hasReversalContains(Collection<String> nonFields, List<IDataEntityProperty> bdFields, String bdFormat, Collection<String> headOffsetFields, String field, IDataEntityProperty fieldProp) {
        // number_name 不走基础资料后缀字段的规则
        if (!"number_name".equals(bdFormat) && field.indexOf(".") > 0) {
            // A dotted field is known when it matches a basedata field followed by its number,
            // name or id property. The dot must come after at least one character, because
            // indexOf(".") must be greater than 0. Query props are tested first against the fixed
            // endings .number, .name and .id.
            if (bdFields.stream().anyMatch(o -> {
                if (o instanceof IQueryProp) {
                    return field.equals(o.getName() + ".number") || field.equals(o.getName() + ".name") || field.equals(o.getName() + ".id");
                } else if (o instanceof BasedataProp) {
                    // For ordinary and multi basedata, the accepted endings come from the
                    // referenced entity's own number and name property names.
                    return field.equals(o.getName() + "." + ((RefEntityType) ((BasedataProp) o).getComplexType()).getNumberProperty())
                            || field.equals(o.getName() + "." + ((RefEntityType) ((BasedataProp) o).getComplexType()).getNameProperty())
                            || field.equals(o.getName() + ".id");
                } else if (o instanceof MulBasedataProp) {
                    return field.equals(o.getName() + "." + ((RefEntityType) ((MulBasedataProp) o).getComplexType()).getNumberProperty())
                            || field.equals(o.getName() + "." + ((RefEntityType) ((MulBasedataProp) o).getComplexType()).getNameProperty())
                            || field.equals(o.getName() + ".id");
                }
                return false;
            })) {
                return false;
            }
        }
        // The return value is reversed: false means the field is known, and true means none of the
        // rules accepted it.
        if (headOffsetFields.contains(field)) {
            return false;
        } else if (fieldProp instanceof MuliLangTextProp && headOffsetFields.contains(MethodUtil.getLevelOneKey(field))) {
            return false;
        }
        // Only a trailing _id is stripped, using lastIndexOf. "dept_id" becomes "dept", and a
        // field without that ending is checked against nonFields as it stands.
        String idStripped = field.endsWith("_id") ? field.substring(0, field.lastIndexOf("_id")) : field;
        if (nonFields.contains(idStripped)) {
            return false;
        }
        // The _pid variant is likewise checked against nonFields, while the _tag variant below is
        // checked against headOffsetFields instead.
        String pidStripped = field.endsWith("_pid") ? field.substring(0, field.lastIndexOf("_pid")) : field;
        if (nonFields.contains(pidStripped)) {
            return false;
        }
        String tagStripped = field.endsWith("_tag") ? field.substring(0, field.lastIndexOf("_tag")) : field;
        if (headOffsetFields.contains(tagStripped)) {
            return false;
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    protected List<IDataEntityProperty> getBDFields(String curEntityNumber) {
        // Reads the entity type through MetadataServiceHelper and keeps only single and multi
        // basedata properties, the kind of list hasReversalContains scans as bdFields.
        return MetadataServiceHelper.getDataEntityType(curEntityNumber).getAllFields().entrySet().stream()
                .filter(t -> t.getValue() instanceof BasedataProp || t.getValue() instanceof MulBasedataProp)
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

}
