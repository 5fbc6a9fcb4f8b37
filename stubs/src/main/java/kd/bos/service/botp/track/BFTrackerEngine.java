// Stand-in for the host platform: the write-back engine is not rebuilt; it records the bills it was given.
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class BFTrackerEngine {
    private static final List<DynamicObject> EXECUTED = new ArrayList<>();

    public BFTrackerEngine(MainEntityType entityType, BFTrackerOpType opType, Map<String, Object> operateMeta,
                           OperationContext context, OperateOption option) {
    }

    public static List<DynamicObject> getExecutedBills() {
        return EXECUTED;
    }

    public void preparePropertys(Object[] ids, List<String> fieldKeys) {
    }

    /**
     * Only adds the bills to a static list shared by all engines; nothing is written back to
     * source bills.
     */
    public void execute(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            EXECUTED.add(bill);
        }
    }

    public void saveBeforeTrans() {
    }

    public void saveTrans() {
    }

    public void saveAfterTrans() {
    }

    public void saveFinally() {
    }

    public void rollbackSave() {
    }

    public void release() {
    }
}
