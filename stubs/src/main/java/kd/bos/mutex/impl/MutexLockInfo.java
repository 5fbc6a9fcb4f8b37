// Stand-in for the host platform: what a network lock is taken on.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String billNo;
    private final String entityNumber;
    private final String operationKey;

    /**
     * groupId, isStrict and netCtrlData are dropped here, unlike the platform class, which keeps
     * them.
     */
    public MutexLockInfo(String dataObjId, String billNo, String groupId, String entityNumber, String operationKey,
                         boolean isStrict, Object netCtrlData) {
        this.dataObjId = dataObjId;
        this.billNo = billNo;
        this.entityNumber = entityNumber;
        this.operationKey = operationKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
