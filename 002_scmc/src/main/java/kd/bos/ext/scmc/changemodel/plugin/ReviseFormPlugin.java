/*
 * Form plugin that switches a bill form into or out of revise mode when data is bound. When the
 * parent page cache flags this bill for revising, it takes a mutex on the bill under the operation
 * key passed in the show parameters. It then limits editing to the revisable fields and sets the
 * change status to B1. Otherwise it renews the normal display unless the change log status is B1.
 * The mutex is released when the form closes.
 */
package kd.bos.ext.scmc.changemodel.plugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mutex.impl.MutexLockInfo;

public class ReviseFormPlugin extends AbstractFormPlugin {
    public ReviseFormPlugin() {
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        String entityId = this.getModel().getDataEntityType().getName();
        if (parentView != null) {
            // The flag is keyed by the bill's key, so bills opened from the same parent keep
            // separate flags.
            String isRevise = parentView.getPageCache().get("isRevise" + pkValue);
            if (isRevise != null) {
                // Releasing first means an earlier lock held under the same operation key is
                // dropped before it is taken again.
                this.releaseMutex();
                this.addMutex();
                Set<String> canReviseFields = ChangeHelper.getCanReviseFields(entityId);
                if (canReviseFields == null || canReviseFields.size() == 0) {
                    // With no revisable fields it stops here, leaving the flag in the parent
                    // cache.
                    return;
                }

                ChangeHelper.setReviseDisplay(this.getView(), canReviseFields);
                Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(entityId);
                String changeStatusId = fieldMapping.get("changestatus");
                if (this.getModel().getDataEntityType().findProperty(changeStatusId) != null) {
                    this.getModel().setValue(changeStatusId, "B1");
                    // Clearing the changed flag keeps this programmatic status change from
                    // counting as an unsaved user edit.
                    this.getView().getModel().setDataChanged(false);
                }

                // Removing the flag means the next bind of this bill does not enter revise mode
                // again.
                parentView.getPageCache().remove("isRevise" + pkValue);
            } else {
                String status = ChangeHelper.getChangeStatusByLog(entityId, pkValue);
                if (!"B1".equals(status)) {
                    ChangeHelper.reNewBillDisplay(this.getView());
                    // Clearing the per-bill operation key makes later addMutex and releaseMutex
                    // calls do nothing for this bill.
                    this.getView().getFormShowParameter().setCustomParam("opkey" + pkValue, null);
                }
            }
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.releaseMutex();
    }

    private void addMutex() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // No lock is taken when no operation key was passed for this bill.
        String opKey = (String)this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
        if (StringUtils.isNotEmpty(opKey)) {
            String pkId = this.getModel().getDataEntity().getPkValue().toString();
            String billNoId = ((BillEntityType)this.getModel().getDataEntityType()).getBillNo();
            String entityId = this.getModel().getDataEntityType().getName();
            MutexLockInfo lockInfo = new MutexLockInfo(pkId, (String)this.getModel().getValue(billNoId), "default_netctrl", entityId, opKey, true, null);
            StringBuilder errorMsg = new StringBuilder();
            boolean isMutexLocked = MutexHelper.require(this.getView(), lockInfo, errorMsg);
            if (!isMutexLocked) {
                // When the lock cannot be taken, the message filled in by MutexHelper is thrown as
                // a business error out of beforeBindData.
                throw new KDBizException(errorMsg.toString());
            }
        }

    }

    private void releaseMutex() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        String opKey = (String)this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
        if (StringUtils.isNotEmpty(opKey)) {
            String entityName = this.getModel().getDataEntityType().getName();
            MutexHelper.release(entityName, opKey, String.valueOf(pkValue));
        }

    }
}
