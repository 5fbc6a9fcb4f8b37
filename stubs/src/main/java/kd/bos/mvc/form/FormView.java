// Stand-in for the host platform: an open form; keeps tips, confirms, enable states and field marks for the host to read.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.DBServiceHelper;

public class FormView implements IFormView, IFormController {
    private static final Map<String, IFormView> OPEN_VIEWS = new HashMap<>();
    private final FormShowParameter showParameter;
    private final IFormView parentView;
    private final IDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, AbstractFormPlugin> plugins = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> enables = new HashMap<>();
    private final Set<String> markedFields = new HashSet<>();
    private ConfirmCallBackListener confirm;
    private FormView shownView;

    public FormView(FormShowParameter showParameter, IFormView parentView, IDataModel model) {
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        }
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.model = model;
        OPEN_VIEWS.put(showParameter.getPageId(), this);
    }

    /** Opens a form as the host does: a bill form loads its bill, then the plug-ins are created and bound. */
    public static FormView open(FormShowParameter parameter, IFormView parentView) {
        FormView view = parameter instanceof BillShowParameter
                ? new BillView((BillShowParameter) parameter, parentView) : new FormView(parameter, parentView, null);
        view.cacheFormShowParameter();
        for (AbstractFormPlugin plugin : view.plugins.values()) {
            plugin.beforeBindData(null);
        }
        return view;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        listener.getHandler().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    public void close() {
        for (AbstractFormPlugin plugin : plugins.values()) {
            plugin.beforeClosed(new BeforeClosedEvent(this));
        }
        OPEN_VIEWS.remove(getPageId());
    }

    public FormView getShownView() {
        return shownView;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isEnabled(String key) {
        return enables.getOrDefault(key, true);
    }

    public Set<String> getMarkedFields() {
        return markedFields;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(this) ? serviceClass.cast(this)
                : serviceClass.isInstance(model) ? serviceClass.cast(model) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /**
     * Here this call creates each named plug-in once, gives it this view and calls its
     * registerListener; in the platform it saves the show parameter in the page cache.
     */
    @Override
    public void cacheFormShowParameter() {
        for (String className : showParameter.getCustPlugins()) {
            if (!plugins.containsKey(className)) {
                AbstractFormPlugin plugin = OperationServiceImpl.newInstance(className);
                plugin.setView(this);
                plugins.put(className, plugin);
                plugin.registerListener(null);
            }
        }
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return OPEN_VIEWS.get(pageId);
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownView = open(parameter, this);
    }

    /**
     * Records the message and keeps the listener until answerConfirm is called, ignoring options;
     * the platform shows a message box with those buttons and calls back when the user answers.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        confirm = listener;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        messages.add(result.isSuccess() ? "操作成功" : result.getMessage());
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        for (String key : keys) {
            enables.put(key, enabled);
        }
    }

    /**
     * rowIndex is ignored, so the keys change for the whole form, not for that one entry row as in
     * the platform.
     */
    @Override
    public void setEnable(Boolean enabled, int rowIndex, String... keys) {
        setEnable(enabled, keys);
    }

    @Override
    public void setFieldMark(String key, boolean marked) {
        if (marked) {
            markedFields.add(key);
        } else {
            markedFields.remove(key);
        }
    }

    /**
     * Empty here; in the platform it sends the model's current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String entityId = showParameter.getFormId();
        Map<String, Object> meta = EntityMetadataCache.getDataEntityOperate(entityId, operateKey);
        String className = meta == null ? null : (String) meta.get("opclass");
        FormOperate operate = className == null ? new DefaultEntityOperate() : OperationServiceImpl.newInstance(className);
        return operate.invokeOperation(this, entityId, operateKey, OperateOption.create());
    }
}
