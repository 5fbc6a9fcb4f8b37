/*
 * Operation service that ties a botp tracker engine, created for the Save type, into each phase of
 * the base operation. This lets write-back to related bills follow the operation. It asks
 * ChangeHelper which bills need write-back, first while properties are prepared and again before
 * the transaction if that found none. It runs the tracker only on those bills. The tracker steps
 * follow the service's order: before the transaction, inside it in executeOperate, after the
 * operation call, finally, and on rollback and release.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.operation.EntityOperateService;

public class WriteBackOpServise extends EntityOperateService {
    /**
     * Keys of the bills that need write-back, shared between the preparation and pre-transaction
     * phases.
     */
    protected Set needWbPks;
    private BFTrackerEngine trackerEngine;

    public WriteBackOpServise() {
        this.needWbPks = new HashSet();
    }

    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        super.initialize(entityType, operationKey, dataEntities);
        // Built after the base initialize so the entity type, operation metadata and option it
        // uses are already set.
        this.trackerEngine = new BFTrackerEngine(this.billEntityType, BFTrackerOpType.Save, this.operateMetaMap, this.getOperationContext(), this.getOption());
    }

    protected void preparePropertys(Object[] ids, List<String> fieldKeys) {
        super.preparePropertys(ids, fieldKeys);
        if (ids != null && ids.length > 0) {
            // Tracker properties are added only when some of the given ids need write-back.
            this.needWbPks = ChangeHelper.getNeedWBBills(this.billEntityType.getName(), new HashSet(Arrays.asList(ids)));
            if (this.needWbPks != null && this.needWbPks.size() > 0) {
                this.trackerEngine.preparePropertys(this.needWbPks.toArray(), fieldKeys);
            }
        }

    }

    protected void beforeCallOperationTransaction(DynamicObject[] objs) {
        super.beforeCallOperationTransaction(objs);
        if (objs != null) {
            // Fallback when preparation found no keys, computed from the keys of the objects about
            // to be processed.
            if (this.needWbPks == null || this.needWbPks.size() == 0) {
                Set ids = new HashSet(objs.length);

                for(DynamicObject obj : objs) {
                    ids.add(obj.getPkValue());
                }

                this.needWbPks = ChangeHelper.getNeedWBBills(this.billEntityType.getName(), ids);
            }

            if (this.needWbPks != null || this.needWbPks.size() > 0) {
                List<DynamicObject> bills = new ArrayList<>();

                // Only bills whose key is in the set are handed to the tracker.
                for(DynamicObject bill : objs) {
                    if (this.needWbPks.contains(bill.getPkValue())) {
                        bills.add(bill);
                    }
                }

                this.trackerEngine.execute(bills.toArray(new DynamicObject[0]));
                this.trackerEngine.saveBeforeTrans();
            }
        }

    }

    protected void executeOperate(DynamicObject[] dynamicObjects) {
        // Replaces the base step with the tracker's in-transaction save; ReviseValidOpService
        // calls this before making its own changes.
        this.trackerEngine.saveTrans();
    }

    protected DynamicObject[] callOperation(DynamicObject[] objs) {
        DynamicObject[] objects = super.callOperation(objs);
        this.trackerEngine.saveAfterTrans();
        return objects;
    }

    protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
        super.callOperationTransaction(objs);
        this.trackerEngine.saveFinally();
    }

    protected void release() {
        super.release();
        this.trackerEngine.release();
    }

    protected void rollback(DynamicObject[] objs, Exception ex) {
        super.rollback(objs, ex);
        this.trackerEngine.rollbackSave();
    }
}
