// Stand-in for the host platform: an open form as its plug-ins and operations see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    IDataModel getModel();

    <T> T getService(Class<T> serviceClass);

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void cacheFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    PageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showTipNotification(String message);

    void showOperationResult(OperationResult result);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int rowIndex, String... keys);

    void setFieldMark(String key, boolean marked);

    void updateView();

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);
}
