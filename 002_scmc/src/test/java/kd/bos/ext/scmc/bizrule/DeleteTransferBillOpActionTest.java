/*
 * Runs the delete operation of im_transdirbill through the local operation service, with
 * DeleteTransferBillOpAction as its business rule. VMIService is registered so that each test
 * chooses the replies to the check and delete calls. The registered service logs each call as its
 * method name plus its arguments. delete then appends the operation message and whether bill 2
 * still exists.
 */
package kd.bos.ext.scmc.bizrule;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.*;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.DispatchServiceHelper;

class DeleteTransferBillOpActionTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * JSON replies: check for methods whose names start with "check", and del for every other
     * method.
     */
    private String check;
    private String del;

    // deletes bills 1, 2: the calls to VMIService, the message, whether bill 2 is kept
    private List<String> delete(OperateOption option) {
        MainEntityType type = new MainEntityType("im_transdirbill");
        Map<String, Object> op = JSON.parseObject("{key:'delete',type:'delete'}");
        op.put("bizrules", asList(DeleteTransferBillOpAction.class.getName()));
        // Metadata is cleared and registered again on each call, so this operation and its rule
        // are the only definitions.
        EntityMetadataCache.clear();
        EntityMetadataCache.register(type);
        EntityMetadataCache.registerOperation(type.getName(), op);
        DispatchServiceHelper.register("scmc", "pm", "VMIService", (m, a) -> {
            calls.add(m + JSON.toJSONString(a).replace('"', '\''));
            return JSON.parseObject(m.startsWith("check") ? check : del);
        });
        DynamicObject[] bills = {new DynamicObject(type), new DynamicObject(type)};
        for (int i = 0; i < 2; i++) {
            bills[i].set("id", i + 1L);
            DataStore.save(bills[i]);
        }
        // Drops the calls left over from an earlier delete in the same test.
        calls.clear();
        calls.add(new OperationServiceImpl().localInvokeOperation("delete", bills, option).getMessage()
                + (DataStore.get(type.getName(), 2L) == null ? "|deleted" : "|kept"));
        return calls;
    }

    @Test
    void vmiCheckCancelsOrDeletes() {
        check = "{success:false,message:'VMI data in use'}";
        // A refusal that carries a message cancels the whole delete: only the check runs, and bill
        // 2 is kept.
        assertEquals(asList("checkDeleteTransferBill['im_transdirbill',[1,2]]", "VMI data in use|kept"), delete(OperateOption.create()));
        check = "{success:true,checkparam:{k:'v'}}";
        del = "{success:true,message:''}";
        // When the check passes, its checkparam is forwarded as the third argument of
        // deleteTransferBill.
        assertEquals(asList("checkDeleteTransferBill['im_transdirbill',[1,2]]",
                "deleteTransferBill['im_transdirbill',[1,2],{'k':'v'}]", "null|deleted"), delete(OperateOption.create()));
        del = "{success:false,message:'VMI delete failed'}";
        // A failed delete reply surfaces as a KDBizException that carries the service's message.
        assertEquals("VMI delete failed", assertThrows(KDBizException.class, () -> delete(OperateOption.create())).getMessage());
    }

    @Test
    void blankRefusalDoesNotCancelAndSuppliedIdsAreKept() {
        // A refusal with a blank message does not stop the delete. Ids already supplied in billIds
        // ([7]) are used instead of the bills' own, and without a checkparam, null is passed.
        check = "{success:false,message:' '}";
        OperateOption option = OperateOption.create();
        option.setVariableValue("billIds", "[7]");
        assertEquals(asList("checkDeleteTransferBill['im_transdirbill',[7]]",
                "deleteTransferBill['im_transdirbill',[7],null]", "null|deleted"), delete(option));
    }
}
