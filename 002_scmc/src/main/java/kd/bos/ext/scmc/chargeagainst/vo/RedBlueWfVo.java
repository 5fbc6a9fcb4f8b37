/*
 * Immutable pair that links a charged-against bill to the voucher charging it. Both references are
 * stored as given, without a null check.
 */
package kd.bos.ext.scmc.chargeagainst.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 凭单中的被冲销单与蓝单关系
 *
 */
public class RedBlueWfVo {

    /**
     * 被冲销单
     */
    private final DynamicObject caBilled;

    /**
     * 凭单
     */
    private final DynamicObject cabill;

    public RedBlueWfVo(DynamicObject caBilled, DynamicObject cabill) {
        this.caBilled = caBilled;
        this.cabill = cabill;
    }

    public DynamicObject getCaBilled() {
        return caBilled;
    }

    public DynamicObject getCabill() {
        return cabill;
    }
}
