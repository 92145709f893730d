/*
 * Sets the save order of a multi-entity import to lc_importtest1, lc_importtest3, lc_importtest2.
 * Before the save operation, it links the first lc_importtest3 object to the first lc_importtest2
 * object through field bd2.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class MultiEntityDbTranOrderBySeqPlugin extends HRDataBaseList implements HRImportPlugin {

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        List<String> multiEntityDbTranSeq = args.getMultiEntityDbTranSeq();
        //重新指定多实体保存的顺序
        multiEntityDbTranSeq.clear();
        multiEntityDbTranSeq.add("lc_importtest1");
        multiEntityDbTranSeq.add("lc_importtest3");
        multiEntityDbTranSeq.add("lc_importtest2");
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        //多实体导入会调用，你可以修改entity中的数据，注意必须保证信息完善
        for (Object dataObject : args.getDynamicObjects()) {
            // Only map entries are handled; they are keyed by entity name and hold lists of
            // objects, and both lists must hold at least one object for get(0).
            if (dataObject instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) dataObject;
                List<DynamicObject> collection3 = (List<DynamicObject>) map.get("lc_importtest3");
                List<DynamicObject> collection2 = (List<DynamicObject>) map.get("lc_importtest2");
                collection3.get(0).set("bd2", collection2.get(0));
            }
        }
    }

}
