package kd.bos.ext.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part for the change model jobs: the bill and change bill types, the change model, the
 * change log type and the operations with their classes, as the platform registers them.
 */
public class ChangeModelDemo {
    public static final String BILL = "demo_bill";
    public static final String XBILL = "demo_xbill";
    private static final String OP = "kd.bos.ext.scmc.changemodel.operation.";

    public static void register() {
        MainEntityType user = new MainEntityType("bos_user");
        user.addProperty("name");
        EntityMetadataCache.register(user);
        DynamicObject admin = new DynamicObject(user);
        admin.set("id", 1L);
        admin.set("name", "admin");
        SaveServiceHelper.save(new DynamicObject[]{admin});

        BillEntityType bill = new BillEntityType(BILL, "billno");
        bill.addProperty("remark", "changestatus", "version", "changedate").addReference("changer", user);
        bill.addEntry("billentry").addProperty("qty", "price");
        EntityMetadataCache.register(bill);
        BillEntityType xbill = new BillEntityType(XBILL, "billno");
        xbill.addProperty("sourcebillid", "sourcebillentity").addEntry("billentry").addProperty("srcrowid", "qty");
        EntityMetadataCache.register(xbill);

        MainEntityType model = new MainEntityType("msbd_changemodel");
        model.addProperty("billentity", "xbillentity", "isrevise", "needsavevalid", "iswriteback",
                "changestatus", "version", "changer", "changedate");
        model.addEntry("fieldentry").addProperty("fieldkey", "canrevise");
        model.addEntry("validatorentry").addProperty("opkey", "validator");
        model.addEntry("xbillentry").addProperty("entrykey", "srcid", "op");
        EntityMetadataCache.register(model);
        MainEntityType log = new MainEntityType("msbd_changelog");
        log.addProperty("billentity", "billid", "changestatus", "optype");
        log.addEntry("fieldentry").addProperty("entrykey", "rowid", "fieldkey", "oldvalue", "newvalue");
        EntityMetadataCache.register(log);

        operation(BILL, "revise", "revise", OP + "ReviseOp", null);
        operation(BILL, "revisesave", "revisesave", OP + "ReviseSaveOp", OP + "ReviseSaveOpService");
        operation(BILL, "revisesubmit", "revisesubmit", OP + "ReviseSubmitOp", OP + "ReviseSubmitOpServise");
        operation(BILL, "reviseunsubmit", "reviseunsubmit", null, OP + "ReviseUnSubmitOpServise");
        operation(BILL, "revisevalid", "revisevalid", OP + "ReviseValidOp", OP + "ReviseValidOpService");
        operation(BILL, "changecontent", "changecontent", OP + "ChangeContentOp", null);
        operation(XBILL, "changecontent", "changecontent", OP + "ChangeContent4XBillOp", null);
    }

    public static void operation(String entity, String key, String type, String opClass, String service, String... bizRules) {
        Map<String, Object> op = new HashMap<>();
        op.put("key", key);
        op.put("type", type);
        op.put("opclass", opClass);
        op.put("service", service);
        op.put("bizrules", Arrays.asList(bizRules));
        EntityMetadataCache.registerOperation(entity, op);
    }

    /** The change model of the demo bill: remark and qty revisable, price not; status, version, changer, date mapped. */
    public static DynamicObject saveChangeModel() {
        DynamicObject model = new DynamicObject(EntityMetadataCache.getDataEntityType("msbd_changemodel"));
        model.set("billentity", BILL);
        model.set("xbillentity", XBILL);
        model.set("isrevise", true);
        model.set("needsavevalid", false);
        model.set("iswriteback", true);
        for (String key : new String[]{"changestatus", "version", "changer", "changedate"}) {
            model.set(key, key);
        }
        for (String field : new String[]{"remark", "qty", "price"}) {
            DynamicObject row = model.getDynamicObjectCollection("fieldentry").addNew();
            row.set("fieldkey", field);
            row.set("canrevise", !"price".equals(field));
        }
        DynamicObject xRow = model.getDynamicObjectCollection("xbillentry").addNew();
        xRow.set("entrykey", "billentry");
        xRow.set("srcid", "srcrowid");
        xRow.set("op", "qty");
        SaveServiceHelper.save(new DynamicObject[]{model});
        return model;
    }

    /** An audited demo bill with one entry row. */
    public static DynamicObject saveBill(String billNo, String version) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(BILL);
        DynamicObject bill = new DynamicObject(type);
        bill.set("billno", billNo);
        bill.set("remark", "first delivery");
        bill.set("version", version);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", 10);
        row.set("price", 5);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }
}
