// Stand-in for the host platform: calls HR micro-services by name.
package kd.hr.hbp.business.servicehelper;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {

    /**
     * IHRCSDataPermissionService.getDataRule / getDataRuleForBdProp (same arguments as the host's) answer from the
     * permission stand-in: the data rule as a QFilter, null when the user is not restricted.
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        if ("IHRCSDataPermissionService".equals(serviceName)) {
            return DispatchServiceHelper.invokeBOSService("bos", "PermissionService", methodName, args);
        }
        throw new KDBizException("No stand-in service " + appId + "." + serviceName + "." + methodName);
    }
}
