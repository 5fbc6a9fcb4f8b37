/*
 * Runs the revise-valid operation from a bill form. It first copies the entity's custom parameter
 * mapping into option variables. On a bill view, it refuses to run unless the change log status is
 * B1 or B2. It then calls the operation locally on the view's data entity, wraps every failure in
 * one business error, and refreshes the bill display after success.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.service.operation.OperationServiceImpl;

public class ReviseValidOp extends DefaultEntityOperate{
    private static final Log logger = LogFactory.getLog(ReviseValidOp.class);

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // Each mapping pair becomes an option variable, which is how the mapped field keys reach
        // the server service that reads them back by name.
        Map<String,String> fieldMapping = ChangeHelper.getCusParaMapping(getEntityId());
        if(fieldMapping != null && fieldMapping.size() > 0) {
            fieldMapping.forEach((k, v) -> {
                this.getOption().setVariableValue(k, v);
            });
        }
        if(getView() instanceof BillView){
            Object pk = getView().getModel().getDataEntity().getPkValue();
            String status = ChangeHelper.getChangeStatusByLog(this.getEntityId(),pk);
            // Only a bill view is checked; for any status other than B1 and B2 a tip is shown and
            // returning false stops the operation before it runs.
            if(!"B1".equals(status)&&!"B2".equals(status)){
                getView().showTipNotification(ResManager.loadKDString("请先进行“更正保存”。","ReviseValidOp_0","bos-ext-scmc",new Object[0]));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }



    protected OperationResult callBillOperationService() {
        try{
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        OperationServiceImpl operationService = new OperationServiceImpl();
        // The option passed on still carries the variables set in beforeInvokeOperation.
        return operationService.localInvokeOperation(this.getOperateKey(), new DynamicObject[]{dataEntity}, getOption());
        }
        catch(Exception e){
            String stackTrace = Arrays.toString(e.getStackTrace());
            // Message and stack trace are logged at info level and then replaced by a fixed
            // business error, so the caller sees only that error.
            logger.info(e.getMessage() + stackTrace);
            throw new KDBizException(ResManager.loadKDString("执行更正生效失败，请检查变更方案相关配置。","ReviseValidOp_1","bos-ext-scmc",new Object[0]));
        }
    }

    @Override
    public OperationResult invokeOperation(){
        // Wraps the whole base invocation the same way, so failures outside the service call also
        // surface as the same business error.
        try{
            return super.invokeOperation();
        }
        catch(Exception e){
            String stackTrace = Arrays.toString(e.getStackTrace());
            logger.info(e.getMessage() + stackTrace);
            throw new KDBizException(ResManager.loadKDString("执行更正生效失败，请检查变更方案相关配置。","ReviseValidOp_1","bos-ext-scmc",new Object[0]));
        }
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult){
        // The display is renewed only after a successful run on a bill view.
        if(opResult.isSuccess()&&getView() instanceof BillView){
            ChangeHelper.reNewBillDisplay(getView());
            getView().updateView();
        }
    }
}
