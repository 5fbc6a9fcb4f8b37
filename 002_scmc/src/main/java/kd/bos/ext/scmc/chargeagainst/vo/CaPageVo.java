/*
 * Carries what a charge-against page collects: the voucher bill, the reason, the charge-against
 * date, the booking date, and a per-bill-type lookup of CaModelField. The lookup holder is created
 * together with the page and has no setter, so callers fill it through
 * getModelField().setCaModelField. Asking for a bill type that was never set returns null, and
 * setting a type again replaces its earlier value.
 */
package kd.bos.ext.scmc.chargeagainst.vo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.chargeagainst.util.CaModelField;

/**
 * 冲销页面数据
 *
 */
public class CaPageVo {

    /**
     * 凭单
     */
    private DynamicObject caBill;

    private ModelField modelField = new ModelField();

    /**
     * 冲销原因
     */
    private String reason;

    /**
     * 冲销日期
     */
    private Date caDate;

    /**
     * 记账日期
     */
    private Date bookDate;

    public DynamicObject getCaBill() {
        return caBill;
    }

    public void setCaBill(DynamicObject caBill) {
        this.caBill = caBill;
    }

    public ModelField getModelField() {
        return modelField;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getCaDate() {
        return caDate;
    }

    public void setCaDate(Date caDate) {
        this.caDate = caDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    /**
     * 各被冲销单据类型的模型字段
     */
    public static class ModelField {

        /**
         * Keyed by bill-type name, for example im_saloutbill.
         */
        private final Map<String, CaModelField> caModelFields = new HashMap<>(8);

        public CaModelField getCaModelField(String billType) {
            return caModelFields.get(billType);
        }

        public void setCaModelField(String billType, CaModelField caModelField) {
            caModelFields.put(billType, caModelField);
        }
    }
}
