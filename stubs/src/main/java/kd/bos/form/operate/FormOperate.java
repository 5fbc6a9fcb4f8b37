// Stand-in for the host platform: the client side of an operation on an open form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate {
    private IFormView view;
    private String entityId;
    private String operateKey;
    private OperateOption option;

    /** How the host runs the operation: beforeInvokeOperation, then invokeOperation. */
    public OperationResult invokeOperation(IFormView view, String entityId, String operateKey, OperateOption option) {
        this.view = view;
        this.entityId = entityId;
        this.operateKey = operateKey;
        this.option = option;
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        return invokeOperation();
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    /**
     * Runs nothing and returns an empty result; in the platform this call carries out the
     * operation.
     */
    public OperationResult invokeOperation() {
        return new OperationResult();
    }

    public IFormView getView() {
        return view;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
