/*
 * Builds demo records and fake remote services, then drives the bill-is-changing function, the
 * transfer bill delete and the charge-against handle through them, printing each outcome. service
 * wraps an answer so every remote call is echoed with its arguments and result as JSON, and record
 * saves a keyed object straight into DataStore. handle() prepares the charge-against state for
 * voucher 9. j17 passes one handle through caInterfaceService, chargeWfRecord and
 * rollBackInterface in that order, so the rollback acts on what the first two left.
 */
package kd.bos.ext.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.func.GetBillIsChanging;
import kd.bos.ext.scmc.chargeagainst.handle.RemoteServiceHandle;
import kd.bos.ext.scmc.chargeagainst.log.CaLogVo;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.util.CaModelField;
import kd.bos.ext.scmc.chargeagainst.vo.CaPageVo;
import kd.bos.ext.scmc.chargeagainst.vo.RedBlueWfVo;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The host's part for J3, J4 and J15–J17: the other apps' services (change, VMI, write-off, reserve, SRM)
 * answer from the demo data and print each call they get.
 */
public class ScmcDemo {

    /**
     * The wrapper calls answer before printing, so an answer that throws prints nothing and its
     * exception passes straight to the caller; the printed line names app and service but not
     * cloud.
     */
    private static void service(String cloud, String app, String name, DispatchServiceHelper.BizService answer) {
        DispatchServiceHelper.register(cloud, app, name, (method, args) -> {
            Object result = answer.invoke(method, args);
            System.out.println("  call " + app + "." + name + "." + method + JSON.toJSONString(args) + " -> " + JSON.toJSONString(result));
            return result;
        });
    }

    /**
     * values are read as name/value pairs, values[0] a field name and values[1] its value; an odd
     * count fails on the last name, and a non-String name fails the cast. The object is saved
     * before it is returned, so later queries on entity find it.
     */
    private static DynamicObject record(String entity, long id, Object... values) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        DataStore.save(obj);
        return obj;
    }

    public static void j3() {
        // One change log in status B for bill 1001, so the service answers true for 1001 and false
        // for 1002, which has no log row.
        record("msbd_changelog", 1, "billid", 1001L, "changestatus", "B");
        // The answer ignores the method name and reads only a[0], as the bill id.
        service("mpscmm", "msbd", "BillChangeService", (m, a) -> QueryServiceHelper.exists("msbd_changelog",
                new QFilter("billid", "=", a[0]).and("changestatus", "=", "B").toArray()));
        GetBillIsChanging function = (GetBillIsChanging) new GetBillIsChanging().getInstance(new ExpressionContext());
        System.out.println("GetBillIsChanging(1001, demo_bill) -> " + function.call(1001L, "demo_bill"));
        System.out.println("GetBillIsChanging(1002, demo_bill) -> " + function.call(1002L, "demo_bill"));
        // Called with the bill id alone; a KDBizException from it is printed instead of ending j3.
        try {
            function.call(1001L);
        } catch (KDBizException e) {
            System.out.println("GetBillIsChanging(1001) -> " + e.getMessage());
        }
    }

    public static void j4() {
        BillEntityType type = new BillEntityType("im_transdirbill", "billno");
        EntityMetadataCache.register(type);
        // Binds delete on im_transdirbill to the transfer-bill delete action, so the
        // localInvokeOperation calls below run that action.
        ChangeModelDemo.operation(type.getName(), "delete", "delete", null, null, "kd.bos.ext.scmc.bizrule.DeleteTransferBillOpAction");
        // VMI keeps its own status per bill: it refuses bills already settled, and fails to delete the data of locked ones
        Map<Object, String> vmiStatus = new HashMap<>();
        // Methods starting with check refuse any settled id in a[1] and every other method refuses
        // a locked id; a successful check echoes the ids back under checkparam. For TB-settled,
        // for example, the check returns success false with a message naming that bill.
        service("scmc", "pm", "VMIService", (m, a) -> {
            for (Object id : (List<?>) a[1]) {
                // vmiStatus is keyed by the bills' pk values, so this lookup finds a status only
                // when the pk value equals a Long; otherwise the bill is treated as open.
                String status = vmiStatus.get(((Number) id).longValue());
                if (m.startsWith("check") ? "settled".equals(status) : "locked".equals(status)) {
                    return JSON.parseObject("{success:false,message:'VMI " + status + ": bill " + id + "'}");
                }
            }
            return JSON.parseObject(m.startsWith("check") ? "{success:true,checkparam:{ids:" + a[1] + "}}" : "{success:true}");
        });
        // Each status gets its own new bill, saved first so it has a pk value, then mapped to that
        // status before its delete runs.
        for (String status : new String[]{"open", "settled", "locked"}) {
            DynamicObject bill = new DynamicObject(type);
            bill.set("billno", "TB-" + status);
            DataStore.save(bill);
            vmiStatus.put(bill.getPkValue(), status);
            System.out.println("delete TB-" + status + ":");
            try {
                OperationResult result = new OperationServiceImpl().localInvokeOperation("delete", new DynamicObject[]{bill}, OperateOption.create());
                // The DataStore lookup shows whether the record was really removed, apart from
                // what the result reports.
                System.out.println("  success " + result.isSuccess() + ", message " + result.getMessage()
                        + ", bill still stored " + (DataStore.get(type.getName(), bill.getPkValue()) != null));
            } catch (KDBizException e) {
                System.out.println("  thrown: " + e.getMessage());
            }
        }
    }

    /**
     * Builds an unsaved bill with a single entry row; the inventory scheme carrying bizDirection
     * and the settle org on that row are saved records.
     */
    private static DynamicObject bill(String entity, long id, String bizDirection, long settleOrg) {
        DynamicObjectType type = new DynamicObjectType(entity);
        type.addEntry("billentry");
        DynamicObject bill = new DynamicObject(type);
        bill.set("id", id);
        bill.set("billno", entity + "-" + id);
        bill.set("invscheme", record("im_invscheme", 1, "bizdirection", bizDirection));
        bill.getDynamicObjectCollection("billentry").addNew().set("entrysettleorg", record("bos_org", settleOrg));
        return bill;
    }

    /** A sales out voucher 9 charging against a purchase in and a sales out bill, reserved, with a purchase in downstream. */
    private static RemoteServiceHandle handle() {
        // Each entry is cloud.app.name split on dots; methods starting with UnAudit get an empty
        // OperationResult, every other method a map with success true.
        for (String s : new String[]{"fi.ap.ApWrittenOffVerifyService", "fi.ar.ArWrittenOffVerifyService",
                "mpscmm.mscommon.MpsReserveService", "mpscmm.mscommon.WriteOffService", "scm.pur.IBillGenericService"}) {
            String[] n = s.split("\\.");
            service(n[0], n[1], n[2], (m, a) -> m.startsWith("UnAudit") ? new OperationResult()
                    : Collections.singletonMap("success", true));
        }
        // All four rows tie to voucher 9: a reserve record, an uncompleted biz group record whose
        // flag the jobs print, and a tracker row linking im_saloutbill 9 to table 50, which
        // botp_tabledefine 50 names pur_instock.
        record("msmod_reserve_record", 1, "bill_id", 9L);
        record("msmod_bizgroup_record", 1, "billid", 9L, "iscompleted", false);
        record("botp_tabledefine", 50, "entitynumber", "pur_instock");
        record("botp_billtracker", 1, "sourceentity", "im_saloutbill", "sourcebillid", 9L, "targettableid", 50L);
        CaPageVo page = new CaPageVo();
        page.setCaBill(bill("im_saloutbill", 9, "1", 100));
        page.setReason("wrong quantity");
        // Date(0) is the epoch, a fixed date so the output is the same on every run.
        page.setCaDate(new Date(0));
        page.setBookDate(new Date(0));
        // Both bill types the jobs charge against get an entry mapping on billentry.
        page.getModelField().setCaModelField("im_saloutbill", new CaModelField("billentry"));
        page.getModelField().setCaModelField("im_purinbill", new CaModelField("billentry"));
        return RemoteServiceHandle.build(new CaLogService(new CaLogVo()), page);
    }

    private static void caInterfaceService(RemoteServiceHandle handle) {
        // The LinkedHashMap keeps purchase in before sales out, the order in which the handle
        // receives them.
        Map<String, List<RedBlueWfVo>> redBlue = new LinkedHashMap<>();
        // Each RedBlueWfVo pairs a new bill with voucher 9, read back from the handle's page.
        redBlue.put("im_purinbill", Arrays.asList(new RedBlueWfVo(bill("im_purinbill", 2, "0", 100), handle.getCaPageVo().getCaBill())));
        redBlue.put("im_saloutbill", Arrays.asList(new RedBlueWfVo(bill("im_saloutbill", 3, "1", 200), handle.getCaPageVo().getCaBill())));
        System.out.println("caInterfaceService, voucher 9 against im_purinbill 2 and im_saloutbill 3:");
        handle.caInterfaceService(redBlue);
        // Reads the biz group record saved in handle() to show whether the call marked it
        // completed.
        System.out.println("  biz group record completed: " + DataStore.get("msmod_bizgroup_record", 1L).getBoolean("iscompleted"));
    }

    private static void chargeWfRecord(RemoteServiceHandle handle) {
        System.out.println("chargeWfRecord for im_saloutbill, im_purinbill and an outsourcing bill:");
        handle.chargeWfRecord(Arrays.asList(bill("im_saloutbill", 3, "1", 200)));
        handle.chargeWfRecord(Arrays.asList(bill("im_purinbill", 2, "0", 100)));
        // Two outsourcing bills go in one list, unlike the single-bill lists above.
        handle.chargeWfRecord(Arrays.asList(bill("im_mdc_omfeedbill", 5, "0", 100), bill("im_mdc_omfeedbill", 6, "0", 100)));
    }

    public static void j15() {
        caInterfaceService(handle());
    }

    public static void j16() {
        chargeWfRecord(handle());
    }

    public static void j17() {
        // One handle is shared so the rollback sees the state left by the two calls before it.
        RemoteServiceHandle handle = handle();
        caInterfaceService(handle);
        chargeWfRecord(handle);
        System.out.println("rollBackInterface:");
        handle.rollBackInterface();
        System.out.println("  biz group record completed: " + DataStore.get("msmod_bizgroup_record", 1L).getBoolean("iscompleted"));
    }
}
