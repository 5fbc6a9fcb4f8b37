/*
 * Starts a correction (revise) of one bill, from a bill list or from an open bill. invokeOperation
 * only shows an OK/Cancel confirmation and returns the shared operationResult at once; the work
 * happens in confirmCallBack, which routes to the list path or the bill path. Both paths check via
 * ChangeHelper that a change scheme allows revision, that it has revisable fields and that the
 * log-based change status is neither "B" nor "B2", then take a mutex on the bill. The list path
 * opens the bill in edit mode in a new tab with ReviseFormPlugin; the bill path switches the
 * current view into revise display in place.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 单据更正
 *
 */
public class ReviseOp extends FormOperate implements IConfirmCallBack {

    /**
     * Returned by invokeOperation before the user answers; the failure flags set in the callback
     * are written to this same object afterwards.
     */
    private OperationResult operationResult = new OperationResult();

    @Override
    public OperationResult invokeOperation() {

        // 是否确认对当前单据进行更正？
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(this.getClass().getName(), this);
        // The listener is registered under this class name, which confirmCallBack compares against
        // the callback id.
        this.getView().showConfirm(ResManager.loadKDString("是否确认对当前单据进行更正？", "ReviseOp_9", "bos-ext-scmc"),
            MessageBoxOptions.OKCancel, confirmCallBacks);
        // Returned before the confirmation is answered, so it carries no result of the checks.
        return operationResult;
    }

    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        // Proceeds only when the result is Yes and the callback id matches this class name;
        // anything else does nothing.
        if (this.getClass().getName().equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            if (this.getView() instanceof IListView) {
                // 列表操作
                invokeListOperation();
            } else {
                // 单据界面操作
                invokeBillOperation();
            }
        }
    }

    /**
     * 列表界面的操作
     */
    private void invokeListOperation() {

        // The selection is read from the list control with key billlistap.
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows == null) {
            // 没有选择任何数据，请先选择数据！
            this.getView().showTipNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！","ReviseOp_0", "bos-ext-scmc"));
            operationResult.setSuccess(false);
            return;
        }

        String entityId = ((IListView)this.getView()).getBillFormId();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // A selection object with no keys is treated the same as no selection.
        if (pks.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！","ReviseOp_0", "bos-ext-scmc"));
            operationResult.setSuccess(false);
            return;
        }

        // Exactly one row is allowed; e.g. two selected rows give the no-batch message.
        if (pks.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量更正，请重新选择数据。","ReviseOp_1", "bos-ext-scmc"));
            operationResult.setSuccess(false);
            return;
        }

        // Rechecks the database, since the row may have been deleted after the list was loaded.
        if (!QueryServiceHelper.exists(entityId, pks[0])) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已经不存在，可能被其他人删除了。","ReviseOp_2", "bos-ext-scmc"));
            operationResult.setSuccess(false);
            return;
        }

        // 根据单据id获取变更方案，是否是更正的单据
        Boolean isCanRevise = ChangeHelper.isBillCanRevise(entityId, (Long)pks[0]);
        // A null answer counts as not revisable; the key is cast to Long, so this path expects
        // Long primary keys.
        if (!Boolean.TRUE.equals(isCanRevise)) {
            // 未找到符合条件的变更方案，无法进行更正。
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的变更方案，无法进行更正。","ReviseOp_3", "bos-ext-scmc"));
            operationResult.setSuccess(false);
            return;
        }

        // 获取可更正的字段
        Set<String> canReviseFields = ChangeHelper.getCanReviseFields(entityId);
        // A null or empty field set leaves nothing to edit, so revision is refused.
        if (canReviseFields == null || canReviseFields.size() == 0) {
            // 变更方案中不存在可更正的字段，无法进行更正。
            this.getView().showTipNotification(ResManager.loadKDString("变更方案中不存在可更正的字段，无法进行更正。","ReviseOp_4", "bos-ext-scmc"));
            operationResult.setSuccess(false);
            return;
        }

        // 通过日志判断当前单据是否处于某种变更中，
        String changeStatus = ChangeHelper.getChangeStatusByLog(entityId, pks[0]);
        // Only "B" and "B2" block revision; any other status, including null, continues.
        if ("B".equals(changeStatus)) {
            // 单据已在变更中，不允许进行更正。
            this.getView().showTipNotification(ResManager.loadKDString("单据已在变更中，不允许进行更正。","ReviseOp_7", "bos-ext-scmc"));
            operationResult.setSuccess(false);
            return;
        }

        if ("B2".equals(changeStatus)) {
            // 单据已更正提交，不允许进行更正。
            this.getView().showTipNotification(ResManager.loadKDString("单据已更正提交，不允许进行更正。","ReviseOp_8", "bos-ext-scmc"));
            operationResult.setSuccess(false);
            return;
        }

        // The bill number for the lock comes from the first row, the only one after the count
        // check.
        String billNo = selectedRows.get(0).getBillNo();
        // The lock is keyed by bill id, entity and operate key on the default_netctrl group; if
        // require fails, the text it puts into errorMsg is shown and nothing opens.
        MutexLockInfo lockInfo =
            new MutexLockInfo(String.valueOf(pks[0]), billNo, "default_netctrl", entityId, getOperateKey(), true, null);
        StringBuilder errorMsg = new StringBuilder();
        boolean isMutexLocked = MutexHelper.require(this.getView(), lockInfo, errorMsg);
        if (!isMutexLocked) {
            this.getView().showTipNotification(errorMsg.toString());
            operationResult.setSuccess(false);
            return;
        }

        // 以编辑状态在新页签打开单据，由打开的单据界面执行更正
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(entityId);
        billShowParameter.setPkId(pks[0]);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.EDIT);
        // Both the "opkey" custom param and the page-cache flag are keyed by bill id, so each
        // opened bill is marked separately; e.g. bill 1001 gets opkey1001=revise and
        // isRevise1001=true.
        billShowParameter.setCustomParam("opkey" + pks[0], "revise");
        billShowParameter.addCustPlugin("kd.bos.ext.scmc.changemodel.plugin.ReviseFormPlugin");
        this.getView().getPageCache().put("isRevise" + pks[0], "true");
        this.getView().showForm(billShowParameter);
    }

    /**
     * 单据界面的操作
     */

    private void invokeBillOperation() {
        IDataModel model = this.getView().getModel();
        // Only bill models can be revised in place; other models return with no message.
        if (!(model instanceof IBillModel)) {
            return;
        }

        IFormController formController = this.getView().getService(IFormController.class);
        // Without a form controller the method also returns with no message.
        if (formController == null) {
            return;
        }

        String entityId = this.getView().getFormShowParameter().getFormId();
        Object pkId = ((IBillModel)this.getView().getModel()).getPKValue();
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();

        IValidatorHanlder pkProp = (IValidatorHanlder)this.getView().getModel().getDataEntityType().getPrimaryKey();
        // Revision runs only when the bill is not in ADDNEW status and the key comparator's check
        // on pkId fails; otherwise the add-new message is shown.
        if (billShowParameter.getBillStatus() != BillOperationStatus.ADDNEW
            && !pkProp.getValueComparator().compareValue(pkId)) {

            // 根据单据id获取变更方案，是否是更正的单据
            Boolean isCanRevise = ChangeHelper.isBillCanRevise(entityId, (Long)pkId);
            // A null answer counts as not revisable; pkId is cast to Long here too.
            if (!Boolean.TRUE.equals(isCanRevise)) {
                // 未找到符合条件的变更方案，无法进行更正。
                this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的变更方案，无法进行更正。","ReviseOp_3", "bos-ext-scmc"));
                operationResult.setSuccess(false);
                return;
            }

            // 获取可更正的字段
            Set<String> canReviseFields = ChangeHelper.getCanReviseFields(entityId);
            if (canReviseFields == null || canReviseFields.size() == 0) {
                // 变更方案中不存在可更正的字段，无法进行更正。
                this.getView().showTipNotification(ResManager.loadKDString("变更方案中不存在可更正的字段，无法进行更正。","ReviseOp_4", "bos-ext-scmc"));
                operationResult.setSuccess(false);
                return;
            }

            // 通过日志判断当前单据是否处于某种变更中，
            String changeStatus = ChangeHelper.getChangeStatusByLog(entityId, pkId);
            // As on the list path, only "B" and "B2" block revision.
            if ("B".equals(changeStatus)) {
                // 单据已在变更中，不允许进行更正。
                this.getView().showTipNotification(ResManager.loadKDString("单据已在变更中，不允许进行更正。","ReviseOp_7", "bos-ext-scmc"));
                operationResult.setSuccess(false);
                return;
            }

            if ("B2".equals(changeStatus)) {
                // 单据已更正提交，不允许进行更正。
                this.getView().showTipNotification(ResManager.loadKDString("单据已更正提交，不允许进行更正。","ReviseOp_8", "bos-ext-scmc"));
                operationResult.setSuccess(false);
                return;
            }
            MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
            // The bill number stays an empty string when the entity defines no bill-number field.
            String billNo = "";
            if (((BillEntityType)dataEntityType).getBillNo() != null) {
                billNo = model.getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
            }

            // Built the same way as the list path's lock, so both paths lock the same key for a
            // given bill and operate key.
            MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(pkId), billNo, "default_netctrl", entityId,
                getOperateKey(), true, null);
            StringBuilder errorMsg = new StringBuilder();
            boolean isMutexLocked = MutexHelper.require(this.getView(), lockInfo, errorMsg);
            if (!isMutexLocked) {
                this.getView().showTipNotification(errorMsg.toString());
                operationResult.setSuccess(false);
                return;
            }
            // 触发字段的显示设置
            ChangeHelper.setReviseDisplay(this.getView(), canReviseFields);
            // 更新单据为更正中
            Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(entityId);
            // The change-status field name comes from the entity's custom mapping; if the entity
            // has no such property, the status is not changed.
            DynamicProperty prop =
                this.getView().getModel().getDataEntityType().getProperty(fieldMapping.get("changestatus"));
            if (prop != null) {
                this.getView().getModel().setValue(fieldMapping.get("changestatus"), "B1");
                // Writing "B1" through setValue marks the model as changed; clearing the flag
                // stops that status write from counting as an unsaved user edit.
                this.getView().getModel().setDataChanged(false);
            }

            // Puts ReviseFormPlugin and the opkey marker on the current show parameter and caches
            // it, so the open view carries the same markers as a bill opened from the list path.
            billShowParameter.addCustPlugin("kd.bos.ext.scmc.changemodel.plugin.ReviseFormPlugin");
            billShowParameter.setCustomParam("opkey" + pkId, "revise");
            this.getView().cacheFormShowParameter();
        } else {
            // 不允许在新增状态下执行更正操作。
            this.getView().showTipNotification(ResManager.loadKDString("不允许在新增状态下执行更正操作。","ReviseOp_5", "bos-ext-scmc"));
            // The ADDNEW or key-check case only fails the shared result; no lock is taken.
            operationResult.setSuccess(false);
        }
    }
}
