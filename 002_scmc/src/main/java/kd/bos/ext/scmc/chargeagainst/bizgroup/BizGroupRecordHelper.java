/*
 * Sets the iscompleted flag of every msmod_bizgroup_record row whose billid matches, to true or
 * back to false, through one shared load, set and save routine. Only id, billid and iscompleted
 * are loaded. With no matching record, an empty array is passed to save.
 */
package kd.bos.ext.scmc.chargeagainst.bizgroup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 凭单业务组记录
 *
 */
public class BizGroupRecordHelper {

    private static final String BIZGROUP_RECORD = "msmod_bizgroup_record";

    /**
     * 业务组记录置为已完成
     */
    public static void setBizGroupCompleted(Long billId) {
        setCompleted(billId, true);
    }

    /**
     * 回滚业务组记录为未完成
     */
    public static void setBizGroupCompletedRollBack(Long billId) {
        setCompleted(billId, false);
    }

    private static void setCompleted(Long billId, boolean completed) {
        DynamicObject[] records = BusinessDataServiceHelper.load(BIZGROUP_RECORD, "id,billid,iscompleted",
                new QFilter("billid", "=", billId).toArray());
        for (DynamicObject record : records) {
            record.set("iscompleted", completed);
        }
        SaveServiceHelper.save(records);
    }
}
