// Stand-in for the host platform: an operation whose server side runs on the form's bill.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.service.operation.OperationServiceImpl;

public class DefaultEntityOperate extends FormOperate {

    @Override
    public OperationResult invokeOperation() {
        OperationResult result = callBillOperationService();
        afterInvokeOperation(result);
        if (isShowMessage(result)) {
            getView().showOperationResult(result);
        }
        invokeNextOperation(result);
        return result;
    }

    protected OperationResult callBillOperationService() {
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        return new OperationServiceImpl().localInvokeOperation(getOperateKey(), new DynamicObject[]{dataEntity}, getOption());
    }

    protected void afterInvokeOperation(OperationResult opResult) {
    }

    protected boolean isShowMessage(OperationResult opResult) {
        return true;
    }

    protected void invokeNextOperation(OperationResult opResult) {
    }
}
