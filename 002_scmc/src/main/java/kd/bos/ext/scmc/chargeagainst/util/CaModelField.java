/*
 * Immutable holder of the entry key under which a bill type's lines are kept, looked up per bill
 * type through CaPageVo.
 */
package kd.bos.ext.scmc.chargeagainst.util;

/**
 * 被冲销单据类型的模型字段
 *
 */
public class CaModelField {

    /**
     * 单据分录标识
     */
    private final String billEntry;

    public CaModelField(String billEntry) {
        this.billEntry = billEntry;
    }

    public String getBillEntry() {
        return billEntry;
    }
}
