/*
 * Shows the HR import hooks for one entity, kdtest_00042laotan. Export headers gain a controlFlag
 * column, and template validation skips controlFlag and cusfield. Each parsed row copies agenumber
 * into age as an int, and a non-empty extended parameter is written into every row's
 * largetextfield. Three validator handlers are registered, and each row's uniqueness filter is
 * narrowed by age. The hooks share only the static constants, so each one works solely on the
 * event arguments it receives.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.formplugin.sittest.ControlCusFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.ControlFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.DoubleMustInputValidateHandler;

@ExcludeFromJacocoGeneratedReport
public class DemoImportPlugin extends HRDataBaseList implements HRImportPlugin {

    /**
     * Key used both to match header blocks and to find the entity object inside each row's JSON,
     * so all hooks act on the same part of the data.
     */
    private static final String ENTITY_NAME = "kdtest_00042laotan";
    public static final String ENTITY_FIELD = "textfield";
    public static final String CUS_FIELD = "cusfield";

    /**
     * Extra column added to the export header; it is also named as ignored in template validation,
     * so the added column is not checked against the template.
     */
    public static final String CONTROL_FLAG = "controlFlag";


    /**
     * 用户可以在这里去补充新增字段，保证头部显示正确
     *
     * @param args headerWriterFormats：需要导出的字段（含新增自定义字段）
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        headerWriterFormats.forEach(headerFormat -> {
            if (!ENTITY_NAME.equals(headerFormat.getEnityName())) {
                return;
            }
            // The field is appended to the format's own list and nothing is set back on args.
            headerFormat.getFields().add(CONTROL_FLAG);
            if (CollectionUtils.isNotEmpty(headerFormat.getNext())) {
                // Each matching entity gains one extra column, so every following header block is
                // shifted right by one column. A block starting at column 5 moves to 6.
                headerFormat.getNext().forEach(next -> next.setStartColNumber(next.getStartColNumber() + 1));
            }
        });
    }


    /**
     * 用户在这里配置不校验列
     *
     * @param args ignoreValidateMap：每个实体下不进行校验的字段
     */
    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        // 示例：controlFlag 与 cusfield 两列不参与模板校验
        Map<String, List<String>> ignoreValidateMap = new HashMap<>();
        List<String> list = new LinkedList<>();
        list.add(CONTROL_FLAG);
        list.add(CUS_FIELD);
        ignoreValidateMap.put(ENTITY_NAME, list);
        args.setIgnoreValidateMap(ignoreValidateMap);
    }

    /**
     * 在excel解析成功后修改解析出的数据，只能往入参set
     *
     * @param args data：解析出的单条导入数据
     */
    public void afterParseData(AfterParseBillDataEventArgs args) {

        ImportBillData data = args.getData();
        JSONObject billJson = data.getData();
        if (billJson != null) {
            // The value goes through String.valueOf before parsing, so text "25" and number 25
            // both give int 25. A null value becomes "null", and that or any non-numeric text
            // makes parseInt throw NumberFormatException. The row must contain the entity object
            // for getJSONObject to return it.
            int age = Integer.parseInt(String.valueOf(billJson.getJSONObject(ENTITY_NAME).get("agenumber")));
            // The int is stored under the separate key age; agenumber keeps its original value.
            billJson.getJSONObject(ENTITY_NAME).put("age", age);
        }

    }

    /**
     * 校验前对数据进行特殊处理
     *
     * @param args billDatas：解析完的数据；extParams：用户传递的扩展参数
     */
    public void beforeValidateModel(BeforeValidateEventArgs args) {

        //获取人事导入模板中用户传递的操作通知信息
        String userContent = args.getExtParams();
        // When userContent is empty, no row is changed.
        args.getBillDatas().forEach(data -> {
            if (!HRStringUtils.isEmpty(userContent)) {
                //把数据添加标识，便于修改的时候利用标识进行个性化的不同处理
                data.getData().getJSONObject(ENTITY_NAME).put("largetextfield", userContent);
            }
        });

    }

    /**
     * 向人事导入插件注入自定义校验器
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ControlFieldMustInputValidatorHandler());
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ControlCusFieldMustInputValidatorHandler());
        args.setValidator(ValidatorEnum.MUST_FILL_IN_VALIDATOR, new DoubleMustInputValidateHandler());
    }

    /**
     * 预留的业务校验方法，当前未实现
     */
    private List<ImportBillData> validateColumnA(List<ImportBillData> dataList, ImportLog importLog) {
        return null;
    }

    /**
     * 实现数据唯一逻辑，为每条导入数据的查询条件追加 age 条件
     *
     * @param args billDatas：导入数据；qFilters：与导入数据一一对应的查询条件
     */
    public void doDataUnique(BeforeLoadEntityEventArgs args) {
        List<ImportBillData> billDataList = args.getBillDatas();
        List<QFilter> qFilterList = args.getqFilters();
        // Filters are paired with rows by index, so nothing is changed unless both lists exist and
        // have equal sizes; with 3 rows and 2 filters the method returns at once.
        if (billDataList == null || qFilterList == null || (billDataList.size() != qFilterList.size())) {
            return;
        }
        for (int i = 0; i < qFilterList.size(); i++) {
            QFilter qFilter = qFilterList.get(i);
            ImportBillData billData = billDataList.get(i);
            // 注意点 业务实体的构成主体为entity，key为字段，value为值
            qFilter.and(new QFilter("age", "=", billData.getData().getJSONObject(ENTITY_NAME).get("agenumber")));
        }
    }

    /**
     * 分发数据前的处理
     *
     * @param args extParams：用户传递的扩展参数
     */
    public void beforeDispatchData(AfterValidateEventArgs args) {
        args.getExtParams();
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}
