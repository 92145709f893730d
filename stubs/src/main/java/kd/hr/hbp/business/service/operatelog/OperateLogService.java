// Stand-in for the host platform: the operation log (written to the log).
package kd.hr.hbp.business.service.operatelog;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperateLogService {

    private static final Log LOG = LogFactory.getLog(OperateLogService.class);

    public static void commonWriteLog(String appId, String formId, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc) {
        LOG.info("operate log: app={}, form={}, op={}, name={}, desc={}", appId, formId, opKey, opName, opDesc);
    }
}
