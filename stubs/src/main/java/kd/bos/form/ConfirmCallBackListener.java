// Stand-in for the host platform: a confirm box's callback id and handler.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack handler;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack handler) {
        this.callBackId = callBackId;
        this.handler = handler;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getHandler() {
        return handler;
    }
}
