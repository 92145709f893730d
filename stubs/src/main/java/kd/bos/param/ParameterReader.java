// Stand-in for the host platform: reads form parameters.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParameterReader {

    /** The record of the stand-in entity bos_billparameter (formid, flexpropgroups) for the form, or null. */
    public static DynamicObject getBillParameter(String formId) {
        DynamicObject[] records = BusinessDataServiceHelper.load("bos_billparameter", "formid,flexpropgroups",
                new QFilter[]{new QFilter("formid", "=", formId)});
        return records == null || records.length == 0 ? null : records[0];
    }
}
