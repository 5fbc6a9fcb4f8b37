// Stand-in for the host platform: runs an operation's server side: service, validators, biz rules, transaction.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entityNumber = dataEntities[0].getDataEntityType().getName();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> meta = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
        String serviceClass = meta == null ? null : (String) meta.get("service");
        EntityOperateService service = serviceClass == null ? new EntityOperateService() : newInstance(serviceClass);
        service.setOption(option);
        service.initialize(entityType, operationKey, dataEntities);
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = dataEntities[i].getPkValue();
        }
        service.preparePropertys(ids, new ArrayList<>());

        List<AbstractOpBizRuleAction> rules = new ArrayList<>();
        for (String name : names(meta, "bizrules")) {
            AbstractOpBizRuleAction rule = newInstance(name);
            rule.setOption(option);
            rules.add(rule);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        service.addDefaultValidator(validators);
        for (AbstractOpBizRuleAction rule : rules) {
            rule.onAddValidators(new AddValidatorsEventArgs(validators));
        }
        for (String name : names(meta, "validators")) {
            validators.add(newInstance(name));
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : validators) {
            validator.init(entityNumber, operationKey, option, extended);
            validator.validate();
            errors.addAll(validator.getErrors());
        }
        if (!errors.isEmpty()) {
            return failed(String.join("\n", errors));
        }

        BeforeOperationArgs before = new BeforeOperationArgs(dataEntities);
        for (AbstractOpBizRuleAction rule : rules) {
            rule.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                return failed(before.getCancelMessage());
            }
        }
        // This stub opens no database transaction, unlike the platform. Anything
        // callOperationTransaction writes to the store before it throws stays there, and rollback
        // only calls the service hook.
        try {
            service.beforeCallOperationTransaction(dataEntities);
            try {
                service.callOperationTransaction(dataEntities);
            } catch (Exception e) {
                service.rollback(dataEntities, e);
                return failed(e.getMessage());
            }
            for (AbstractOpBizRuleAction rule : rules) {
                rule.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
            }
        } finally {
            service.release();
        }
        return new OperationResult();
    }

    private static OperationResult failed(String message) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(Map<String, Object> meta, String key) {
        return meta == null || meta.get(key) == null ? Collections.emptyList() : (List<String>) meta.get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("class not found: " + className);
        }
    }
}
