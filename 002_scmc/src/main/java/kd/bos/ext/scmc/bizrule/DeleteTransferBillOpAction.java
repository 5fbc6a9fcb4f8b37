/*
 * Guards and follows up the deletion of transfer bills by calling the remote VMIService of the
 * scmc/pm app. A TransferBillValidator is registered first. Before the delete transaction, the
 * bill ids are read as JSON from the operation option variable "billIds" and sent with the form id
 * to checkDeleteTransferBill, which can cancel the operation with its message or return a
 * checkparam map. That map and the id list are kept in instance fields and passed to
 * deleteTransferBill after the transaction, so both hooks rely on running on the same instance in
 * that order.
 */
package kd.bos.ext.scmc.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.validation.TransferBillValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 调拨单删除操作,调用VMIService校验并删除关联数据
 *
 */
public class DeleteTransferBillOpAction extends AbstractOpBizRuleAction {

    private final static Log log = LogFactory.getLog(DeleteTransferBillOpAction.class);

    /**
     * Filled only when the pre-check reply has success true and a "checkparam" map; otherwise it
     * stays null and null is what deleteTransferBill receives.
     */
    private Map<String, Object> checkParam = null;

    /**
     * Stays an empty list when no "billIds" option is set, and an empty list makes both hooks
     * return without calling the service.
     */
    private List<Long> ids = new ArrayList<>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TransferBillValidator());
    }

    /**
     * 删除前调用VMIService校验是否允许删除
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // The ids come from the option variables, not from the data entities; the entities only
        // supply the form id.
        String billIds = getOption().getVariables().get("billIds");
        if (billIds != null) {
            ids =SerializationUtils.fromJsonString(billIds, List.class);
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        // With no entities or no ids nothing is checked and the delete proceeds unchanged.
        if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
            return;
        }

        // All entities are sent under the type name of the first one.
        String formId = dataEntities[0].getDynamicObjectType().getName();
        // 校验判定是否能删除
        log.info("scmc-pm: VMIService.checkDeleteTransferBill param --> " + formId + ids);
        Map<String, Object> result =
            (Map<String, Object>)DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService", "checkDeleteTransferBill",
                new Object[] {formId, ids});

        // Cancels only when success is explicitly false and message is a non-blank string; a null
        // or empty reply, or a false success without a message, lets the delete continue.
        if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean && !(Boolean)result.get("success")
            && result.get("message") instanceof String && StringUtils.isNotBlank(result.get("message"))) {

            String message = (String)result.get("message");
            log.info("scmc-pm: VMIService.checkDeleteTransferBill failure --> " + message);
            e.setCancel(Boolean.TRUE);
            e.setCancelMessage(message);
        } else if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean && (Boolean)result.get("success")
            && result.get("checkparam") instanceof Map) {
            // Kept for the post-delete call; a successful reply without a map leaves checkParam as
            // it was.
            checkParam = (Map<String, Object>)result.get("checkparam");
        }

    }

    /**
     * 删除后调用VMIService删除关联数据，失败时抛出异常
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // Same guard as the pre-check, so the delete service is called only when there are ids to
        // send.
        if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
            return;
        }

        String formId = dataEntities[0].getDynamicObjectType().getName();
        log.info("scmc-pm: VMIService.deleteTransferBill param --> " + formId + ids);
        // The third argument is the map saved by the pre-check, or null if it returned none.
        Map<String, Object> result =
            (Map<String, Object>)DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService", "deleteTransferBill",
                new Object[] {formId, ids, checkParam});

        // The same reply test as the pre-check; here a failure throws with the service message
        // instead of cancelling, because the delete transaction has already run.
        if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean && !(Boolean)result.get("success")
            && result.get("message") instanceof String && StringUtils.isNotBlank(result.get("message"))) {

            String message = (String)result.get("message");
            log.error("scmc-pm: VMIService.deleteTransferBill failure --> " + message);
            throw new KDBizException(message);
        }

    }

}
