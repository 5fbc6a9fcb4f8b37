/*
 * Opens the change-content comparison drawer (form msbd_changecontent) for the bill currently
 * shown. The flow matches the cross-bill variant, except that the change log is read for this
 * form's own primary key and the operation's entity id, and no content_type parameter is set. List
 * views are refused before invocation; the drawer's page id is stored in this bill's show
 * parameter so a repeat call returns success while that page is still open.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * @Description 变更内容
 *
 */
public class ChangeContentOp extends FormOperate {

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (this.getView() instanceof IListView) {
            // 列表不支持“更正内容”操作。
            this.getView().showTipNotification(ResManager.loadKDString("列表不支持“更正内容”操作。","ChangeContentOp_0", "bos-ext-scmc"));
            // Returning false stops the operation here with only the tip shown.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        // The key is the bill's own primary key, and the entity id comes from the operation rather
        // than from form fields.
        Object pkId = this.getView().getModel().getDataEntity().getPkValue();
        // 读取最后一次变更记录的字段
        Map<String, Map<String, List<String>>> logFieldsMap = ChangeHelper.getLastestLogFields(pkId, this.getEntityId());
        // A null or empty map means there is no change record to show, so the result is marked
        // failed.
        if (logFieldsMap == null || logFieldsMap.size() == 0) {
            // 暂时没有可以进行展示的变更内容。
            this.getView().showTipNotification(ResManager.loadKDString("暂时没有可以进行展示的变更内容。","ChangeContentOp_1", "bos-ext-scmc"));
            result.setSuccess(Boolean.FALSE);
            return result;
        }

        // 记录打开的界面pageId到参数中，若该界面已打开则直接返回
        Long pageId = DBServiceHelper.genGlobalLongId();
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        String childPageId = (String)billShowParameter.getCustomParam("contentview_pageid");
        // Reuse happens only if the stored id is non-blank and the view still resolves it; a stale
        // id is overwritten below.
        if (StringUtils.isNotBlank(childPageId) && this.getView().getView(childPageId) != null) {
            result.setSuccess(Boolean.TRUE);
            return result;
        } else {
            // 在当前界面参数中记录子界面pageId
            billShowParameter.setCustomParam("contentview_pageid", String.valueOf(pageId));
            // ChangeContentPlugin is added to this parent bill alongside the stored child page id.
            billShowParameter.addCustPlugin("kd.bos.ext.scmc.changemodel.plugin.ChangeContentPlugin");
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msbd_changecontent");
        showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
        showParameter.setPageId(String.valueOf(pageId));
        showParameter.setCustomParam("parentPageId", this.getView().getPageId());
        // Caches the changed parent parameters before the drawer opens so they are kept.
        this.getView().cacheFormShowParameter();
        this.getView().showForm(showParameter);
        result.setSuccess(Boolean.TRUE);
        return result;
    }
}
