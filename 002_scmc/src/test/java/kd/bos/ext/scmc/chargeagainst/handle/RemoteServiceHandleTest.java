/*
 * Exercises the three steps of RemoteServiceHandle, caInterfaceService, chargeWfRecord and
 * rollBackInterface, against registered services that log every call and an in-memory store. JUnit
 * creates a fresh instance, and so a fresh handle and page, for each test, and setUp clears the
 * store and registers the services again. The voucher is im_saloutbill 9 with reason r and date 1,
 * and tables 50 and 51 define pur_instock and pur_order. rollBackInterface first runs the other
 * two tests' bodies on its own handle, so it undoes exactly what they recorded.
 */
package kd.bos.ext.scmc.chargeagainst.handle;

import static com.alibaba.fastjson.serializer.SerializerFeature.MapSortField;
import static java.util.Arrays.asList;
import static java.util.Collections.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.chargeagainst.log.*;
import kd.bos.ext.scmc.chargeagainst.service.*;
import kd.bos.ext.scmc.chargeagainst.util.*;
import kd.bos.ext.scmc.chargeagainst.vo.*;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

class RemoteServiceHandleTest {
    private final List<String> calls = new ArrayList<>();
    private final CaPageVo page = new CaPageVo();
    private final RemoteServiceHandle handle = RemoteServiceHandle.build(new CaLogService(new CaLogVo()), page);

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // calls are recorded as "app.method[args]"
        for (String s : "fi.ap.ApWrittenOffVerify fi.ar.ArWrittenOffVerify mpscmm.mscommon.MpsReserve mpscmm.mscommon.WriteOff scm.pur.IBillGeneric".split(" ")) {
            String[] n = s.split("\\.");
            DispatchServiceHelper.register(n[0], n[1], n[2] + "Service", (m, a) -> {
                // MapSortField orders map keys, and double quotes become single, so the expected
                // strings stay stable.
                calls.add(n[1] + "." + m + JSON.toJSONString(a, MapSortField).replace('"', '\''));
                return m.startsWith("UnAudit") ? new OperationResult() : singletonMap("made", n[1] + "." + m);
            });
        }
        page.setCaBill(rec("im_saloutbill", 9));
        page.setReason("r");
        page.setCaDate(new Date(1));
        for (String t : asList("im_saloutbill", "im_purinbill")) {
            // Both bill types keep their lines under the billentry entry.
            page.getModelField().setCaModelField(t, new CaModelField("billentry"));
        }
        DataStore.save(rec("botp_tabledefine", 50, "entitynumber", "pur_instock"));
        DataStore.save(rec("botp_tabledefine", 51, "entitynumber", "pur_order"));
        // Business group record for bill 9, whose iscompleted flag the tests check after each
        // step.
        DataStore.save(rec("msmod_bizgroup_record", 3, "billid", 9L));
    }

    /**
     * Builds an unsaved object of an ad-hoc type that has a billentry entry, from an id and
     * key-value pairs.
     */
    static DynamicObject rec(String type, long id, Object... kv) {
        DynamicObjectType t = new DynamicObjectType(type);
        t.addEntry("billentry");
        DynamicObject o = new DynamicObject(t);
        o.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Adds an invscheme with the given bizdirection and one billentry row per org, keeping
     * repeats: orgs 100, 100, 200 give three rows.
     */
    static DynamicObject bill(String type, long id, String direction, long... orgs) {
        DynamicObject b = rec(type, id, "invscheme", rec("im_invscheme", 1, "bizdirection", direction));
        for (long org : orgs) {
            b.getDynamicObjectCollection("billentry").addNew().set("entrysettleorg", rec("bos_org", org));
        }
        return b;
    }

    // voucher 9 linked to a target of that table, with a reserve/release record
    void caInterface(long targetTable, String record, String billIdField) {
        // The tracker links source im_saloutbill 9 to the given target table, and the record
        // carries bill 9 under the given id field.
        DataStore.save(rec("botp_billtracker", 0, "sourceentity", "im_saloutbill", "sourcebillid", 9L, "targettableid", targetTable));
        DataStore.save(rec(record, 0, billIdField, 9L));
        // TreeMap iterates im_purinbill before im_saloutbill, which keeps the expected call order
        // fixed.
        Map<String, List<RedBlueWfVo>> redBlue = new TreeMap<>();
        redBlue.put("im_purinbill", asList(new RedBlueWfVo(bill("im_purinbill", 2, "1"), page.getCaBill())));
        redBlue.put("im_saloutbill", asList(new RedBlueWfVo(bill("im_saloutbill", 3, "0"), page.getCaBill())));
        // Only table 50 gets the red-blue pairs, and table 51 runs with an empty map.
        handle.caInterfaceService(targetTable == 50 ? redBlue : emptyMap());
    }

    @Test
    void caInterfaceService() {
        caInterface(50, "msmod_reserve_record", "bill_id");
        // Direction "1" on the purchase receipt shows as isreturnbill true on the payable side,
        // and direction "0" on the sales issue as false on the receivable side.
        String p = ".writtenOffVerify[{'isreturnbill':%s,'writtenoffbillid':9,'writtenoffremark':'r','writtenoffsourcebillid':%s},'im_%s']";
        assertEquals(asList("ap" + String.format(p, true, 2, "purinbill"), "ar" + String.format(p, false, 3, "saloutbill"),
                "mscommon.terminalReleaseReserve['im_saloutbill',[9],'doAudit']",
                "pur.updatePurWriteOffStatus[{'dataMap':{'pur_instock':[9]},'type':'1'}]"), calls);
        assertTrue(DataStore.get("msmod_bizgroup_record", 3).getBoolean("iscompleted"));
    }

    @Test
    void reservePerRecordTableAndNoSrmWithoutPurchase() {
        // With only a release record, rollback un-audits the release and then runs
        // AuditReleaseReserve with the id as JSON text. With a reserve record and table 51,
        // nothing is called at all, and table 51 never triggers updatePurWriteOffStatus.
        caInterface(51, "msmod_release_record", "billid");
        handle.rollBackInterface();
        assertEquals(asList("mscommon.UnAuditUnReleaseReserve['im_saloutbill','[9]']",
                "mscommon.AuditReleaseReserve['im_saloutbill','[9]']"), calls);
        calls.clear();
        caInterface(51, "msmod_reserve_record", "bill_id");
        handle.rollBackInterface();
        assertEquals(emptyList(), calls);
    }

    @Test
    void chargeWfRecord() {
        handle.chargeWfRecord(asList(bill("im_saloutbill", 3, "0", 100, 100, 200)));
        handle.chargeWfRecord(asList(bill("im_purinbill", 2, "1", 300)));
        handle.chargeWfRecord(asList(bill("im_mdc_omfeedbill", 5, "0"), bill("im_mdc_omfeedbill", 6, "0")));
        String p = ".generateRedVerifyRecord[{'writtenoffbizdate':1,'writtenofforgids':[%s],'writtenoffremark':'r','writtenoffsourcebillid':%s},'im_%s']";
        // The sales and purchase bills each get one red verify record call. The two omfeedbill
        // bills are sent together in one chargeAgainstRecordByBillIds call.
        assertEquals(asList("ar" + String.format(p, "100,100,200", 3, "saloutbill"), "ap" + String.format(p, 300, 2, "purinbill"),
                "mscommon.chargeAgainstRecordByBillIds[{'billId':[5,6],'billType':'im_mdc_omfeedbill'}]"), calls);
    }

    @Test
    void rollBackInterface() {
        caInterfaceService();
        calls.clear();
        chargeWfRecord();
        calls.clear();
        handle.rollBackInterface();
        // Stored results are sent back to their own service, ap before ar, with the write-off
        // verify before the red record in each. Then come the reserve undo and the purchase status
        // reset with type 0.
        assertEquals(asList("ap.writtenOffVerifyRollBack[{'made':'ap.writtenOffVerify'}]",
                "ap.redVerifyRecordRollBack[{'made':'ap.generateRedVerifyRecord'}]",
                "ar.writtenOffVerifyRollBack[{'made':'ar.writtenOffVerify'}]",
                "ar.redVerifyRecordRollBack[{'made':'ar.generateRedVerifyRecord'}]",
                "mscommon.unTerminalReleaseReserve['im_saloutbill',[9],'doAudit']",
                "pur.updatePurWriteOffStatus[{'dataMap':{'pur_instock':[9]},'type':'0'}]"), calls);
        assertFalse(DataStore.get("msmod_bizgroup_record", 3).getBoolean("iscompleted"));
    }
}
