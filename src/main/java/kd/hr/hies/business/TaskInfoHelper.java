/*
 * Writes TaskInfo values onto a stored import task record. doUpdate copies each field into a map
 * keyed by task entity field name, storing enums by name. update loads the record, sets only the
 * non-null values and saves it. Both methods lock the class, so within one JVM no two updates
 * overlap.
 */
package kd.hr.hies.business;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.dto.TaskInfo;

/**
 * 导入任务记录更新：只写入TaskInfo中非null的字段（部分更新）
 */
public class TaskInfoHelper {

    private static final Log LOG = LogFactory.getLog(TaskInfoHelper.class);

    /**
     * 导入任务实体
     */
    public static final String TASK_ENTITY = "hies_diaetask";

    /**
     * 同一任务可能被报告线程和主任务线程同时更新，读-改-写加锁避免相互覆盖
     */
    public static synchronized void doUpdate(TaskInfo info) {
        if (info == null) {
            return;
        }
        // A null entry means leave unchanged, so this path can never clear a field back to null.
        Map<String, Object> values = new LinkedHashMap<>(32);
        values.put("totalamount", info.getTotalamount());
        values.put("sucamount", info.getSucamount());
        values.put("failamount", info.getFailamount());
        values.put("etime", info.getEtime());
        values.put("totalcost", info.getTotalcost());
        values.put("progress", info.getProgress());
        // Enums are stored by constant name, with null kept as "no change".
        values.put("status", info.getStatus() == null ? null : info.getStatus().name());
        values.put("result", info.getResult() == null ? null : info.getResult().name());
        values.put("inttime", info.getInttime());
        values.put("performancelog", info.getPerformancelog());
        values.put("systemerrlog", info.getSystemerrlog());
        values.put("datavalidlog", info.getDatavalidlog());
        values.put("pluginrunlog", info.getPluginrunlog());
        values.put("extparam", info.getExtparam());
        values.put("alldatafileurl", info.getAlldatafileurl());
        values.put("errdatafileurl", info.getErrdatafileurl());
        // A null id makes update return without any effect.
        update(info.getId(), values);
    }

    /**
     * Shares the class lock with doUpdate because both are static synchronized, so TaskService
     * calls are serialized with them too.
     */
    static synchronized void update(Long taskPkId, Map<String, Object> values) {
        if (taskPkId == null) {
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskPkId, TASK_ENTITY);
        if (task == null) {
            // A missing record is only logged, and nothing is saved.
            LOG.warn("导入任务记录不存在，taskPkId:{}", taskPkId);
            return;
        }
        values.forEach((key, value) -> {
            if (value != null) {
                task.set(key, value);
            }
        });
        // The whole loaded record is saved, so fields not in the map keep their stored values.
        BusinessDataServiceHelper.save(new DynamicObject[]{task});
    }
}
