// Stand-in for the host platform: the operation service (save / submit / delete with op plugins and validators).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OperationServiceHelper {

    /**
     * The option is ignored here, unlike the platform, which passes it on to the operation
     * plugins.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        Map<Integer, String> errors = new LinkedHashMap<>();
        List<DynamicObject> passed = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                List<HRDataBaseOp> plugins = plugins(entityNumber);
                AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
                for (HRDataBaseOp plugin : plugins) {
                    plugin.onPreparePropertys(new PreparePropertysEventArgs());
                    plugin.onAddValidators(validatorArgs);
                }
                ExtendedDataEntity[] entities = new ExtendedDataEntity[dataEntities.length];
                for (int i = 0; i < dataEntities.length; i++) {
                    entities[i] = new ExtendedDataEntity(dataEntities[i], i);
                }
                for (HRDataBaseValidator validator : validatorArgs.getValidators()) {
                    validator.setDataEntities(entities);
                    validator.validate();
                    for (OperateErrorInfo error : validator.getErrors()) {
                        errors.merge(error.getDataEntityIndex(), error.getMessage(), (a, b) -> a + "；" + b);
                    }
                }
                for (int i = 0; i < dataEntities.length; i++) {
                    if (!errors.containsKey(i)) {
                        passed.add(dataEntities[i]);
                    }
                }
                DynamicObject[] toStore = passed.toArray(new DynamicObject[0]);
                for (HRDataBaseOp plugin : plugins) {
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(toStore));
                }
                store(operationKey, entityNumber, toStore);
            } catch (Exception e) {
                tx.markRollback();
                passed.clear();
                for (int i = 0; i < dataEntities.length; i++) {
                    errors.putIfAbsent(i, String.valueOf(e.getMessage() == null ? e : e.getMessage()));
                }
            }
        }
        passed.forEach(obj -> result.getSuccessPkIds().add(obj.getPkValue()));
        errors.forEach((i, message) -> result.getAllErrorInfo().add(new OperateErrorInfo(i, dataEntities[i].getPkValue(), message)));
        result.setSuccess(errors.isEmpty());
        if (!errors.isEmpty()) {
            result.setMessage(String.join("\n", errors.values()));
        }
        return result;
    }

    private static void store(String operationKey, String entityNumber, DynamicObject[] objs) {
        // Only save, submit and delete change the store here, and any other operation key stores
        // nothing, unlike the platform, where operations such as audit also change data.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            MemoryStore.save(objs);
        } else if ("delete".equals(operationKey)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : objs) {
                ids.add(obj.getPkValue());
            }
            MemoryStore.delete(entityNumber, ids);
        }
    }

    /** The op plugins named in the entity's metadata, created by class name. */
    private static List<HRDataBaseOp> plugins(String entityNumber) throws ReflectiveOperationException {
        List<HRDataBaseOp> plugins = new ArrayList<>();
        List<String> names = EntityMetadataCache.getDataEntityType(entityNumber).getOpPlugins();
        for (String name : names == null ? new ArrayList<String>() : names) {
            // Every plugin must be an HRDataBaseOp here, or the cast fails the whole operation;
            // the platform takes any operation plugin.
            plugins.add((HRDataBaseOp) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        return plugins;
    }
}
