// Stand-in for the host platform: the server side of an operation; without a subclass it saves or deletes the bills.
package kd.bos.service.operation;

import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EntityOperateService {
    protected MainEntityType billEntityType;
    protected String operationKey;
    protected Map<String, Object> operateMetaMap;
    private OperateOption option;
    private final OperationContext operationContext = new OperationContext();

    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        this.billEntityType = entityType;
        this.operationKey = operationKey;
        this.operateMetaMap = EntityMetadataCache.getDataEntityOperate(entityType.getName(), operationKey);
    }

    void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public OperationContext getOperationContext() {
        return operationContext;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void preparePropertys(Object[] ids, List<String> fieldKeys) {
        preparePropertys(fieldKeys);
    }

    protected void addDefaultValidator(List<AbstractValidator> validatorList) {
    }

    protected void beforeCallOperationTransaction(DynamicObject[] objs) {
    }

    protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
        callOperation(objs);
    }

    protected DynamicObject[] callOperation(DynamicObject[] objs) {
        executeOperate(objs);
        return objs;
    }

    /**
     * The platform gives each operation type its own service subclass. This base picks by the
     * metadata type alone: "delete" deletes each bill by primary key, and any other type saves the
     * bills.
     */
    protected void executeOperate(DynamicObject[] dataEntities) {
        if (operateMetaMap != null && "delete".equals(operateMetaMap.get("type"))) {
            for (DynamicObject obj : dataEntities) {
                DataStore.delete(billEntityType.getName(), obj.getPkValue());
            }
        } else {
            SaveServiceHelper.save(dataEntities);
        }
    }

    protected void rollback(DynamicObject[] objs, Exception ex) {
    }

    protected void release() {
    }
}
