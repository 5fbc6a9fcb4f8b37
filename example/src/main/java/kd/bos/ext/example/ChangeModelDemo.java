/*
 * Sets up, in memory, a demo bill, its change bill, a change model and a change log type, plus the
 * change model operations with the operation and service classes they run. Each job from j5 to j14
 * calls boot first, which registers everything again, saves the model and saves a fresh bill PO-1
 * at version 3. The job then drives a bill, list or change bill view through revise, revise save,
 * submit, unsubmit, valid or change content, and prints the view's messages and state along with
 * the stored bill and the logs. The views hold state across calls: an operation that asks for
 * confirmation only goes on after answerConfirm, and the later operations work on the view left
 * open by revise.
 */
package kd.bos.ext.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part for the change model jobs: the bill and change bill types, the change model, the
 * change log type and the operations with their classes, as the platform registers them.
 */
public class ChangeModelDemo {
    public static final String BILL = "demo_bill";
    public static final String XBILL = "demo_xbill";
    /**
     * Operation and service classes are given as fully qualified names built from this prefix, so
     * they are only looked up by name when the operation is registered or run.
     */
    private static final String OP = "kd.bos.ext.scmc.changemodel.operation.";

    public static void register() {
        // The user type and an admin with id 1, which the bill's changer reference points to;
        // showStored reads the name through that reference.
        MainEntityType user = new MainEntityType("bos_user");
        user.addProperty("name");
        EntityMetadataCache.register(user);
        DynamicObject admin = new DynamicObject(user);
        admin.set("id", 1L);
        admin.set("name", "admin");
        SaveServiceHelper.save(new DynamicObject[]{admin});

        BillEntityType bill = new BillEntityType(BILL, "billno");
        // The four change fields are plain properties except changer, which is a reference to
        // bos_user.
        bill.addProperty("remark", "changestatus", "version", "changedate").addReference("changer", user);
        bill.addEntry("billentry").addProperty("qty", "price");
        EntityMetadataCache.register(bill);
        BillEntityType xbill = new BillEntityType(XBILL, "billno");
        // The change bill records its source bill's id and entity, and each row's srcrowid holds
        // the pk of a source entry row, as xBillView fills it.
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

        // The arguments are entity, key, type, operation class and service class. Revise and both
        // changecontent operations have no service, and reviseunsubmit has no operation class.
        operation(BILL, "revise", "revise", OP + "ReviseOp", null);
        operation(BILL, "revisesave", "revisesave", OP + "ReviseSaveOp", OP + "ReviseSaveOpService");
        operation(BILL, "revisesubmit", "revisesubmit", OP + "ReviseSubmitOp", OP + "ReviseSubmitOpServise");
        operation(BILL, "reviseunsubmit", "reviseunsubmit", null, OP + "ReviseUnSubmitOpServise");
        operation(BILL, "revisevalid", "revisevalid", OP + "ReviseValidOp", OP + "ReviseValidOpService");
        operation(BILL, "changecontent", "changecontent", OP + "ChangeContentOp", null);
        operation(XBILL, "changecontent", "changecontent", OP + "ChangeContent4XBillOp", null);
    }

    /**
     * Registers one operation as a map. A null class or service is stored as a null value, and
     * bizRules without arguments becomes an empty list.
     */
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
        // Links the model to the bill and the change bill. isrevise true, needsavevalid false and
        // iswriteback true are the switches the operations read.
        model.set("billentity", BILL);
        model.set("xbillentity", XBILL);
        model.set("isrevise", true);
        model.set("needsavevalid", false);
        model.set("iswriteback", true);
        // Each change field of the model names the bill field of the same name; for example,
        // changer maps to changer.
        for (String key : new String[]{"changestatus", "version", "changer", "changedate"}) {
            model.set(key, key);
        }
        for (String field : new String[]{"remark", "qty", "price"}) {
            DynamicObject row = model.getDynamicObjectCollection("fieldentry").addNew();
            row.set("fieldkey", field);
            // Only price gets canrevise false, so remark and qty may be revised and price may not.
            row.set("canrevise", !"price".equals(field));
        }
        // One change bill entry mapping: the billentry entry, linked to its source row through
        // srcrowid, with qty.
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
        // Starting values are remark "first delivery" and one row with qty 10 and price 5;
        // revisedAndSaved changes these to "second delivery" and 12, giving the log two changed
        // fields.
        bill.set("remark", "first delivery");
        // changestatus, changer and changedate are left unset here; only the version comes from
        // the argument.
        bill.set("version", version);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", 10);
        row.set("price", 5);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Re-registers all metadata and saves a new model and a new bill, so each job works on its own
     * bill PO-1 at version 3.
     */
    private static DynamicObject boot() {
        register();
        saveChangeModel();
        return saveBill("PO-1", "3");
    }

    private static FormView open(String entity, Object pk, String... plugins) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pk);
        for (String plugin : plugins) {
            parameter.addCustPlugin(plugin);
        }
        // The view opens with a list view of the same entity as its parent.
        return FormView.open(parameter, new ListView(entity));
    }

    /** The bill opened and revised, as a user clicks "revise" and answers Yes. */
    private static FormView revised(DynamicObject bill) {
        FormView view = open(BILL, bill.getPkValue());
        // Revise waits for a confirmation; only answering Yes lets it go on, so the two calls must
        // come in this order.
        view.invokeOperation("revise");
        view.answerConfirm(MessageBoxResult.Yes);
        return view;
    }

    private static FormView revisedAndSaved(FormView view) {
        view.getModel().setValue("remark", "second delivery");
        // The trailing 0 is the entry row index, so only the first row's qty changes, from 10 to
        // 12.
        view.getModel().setValue("qty", 12, 0);
        view.invokeOperation("revisesave");
        return view;
    }

    private static void show(FormView view) {
        System.out.println("  messages: " + view.getMessages());
        // The state line is skipped for a view with no model.
        if (view.getModel() != null) {
            System.out.println("  status " + view.getModel().getValue("changestatus") + ", remark "
                    + (view.isEnabled("remark") ? "enabled" : "locked") + ", billno "
                    + (view.isEnabled("billno") ? "enabled" : "locked") + ", marked " + view.getMarkedFields());
        }
    }

    private static void showStored(DynamicObject bill) {
        // Reloaded from the store, so this shows what was persisted rather than the view's values.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL);
        System.out.println("  stored: status " + stored.getString("changestatus") + ", version " + stored.getString("version")
                + ", remark " + stored.getString("remark") + ", changer " + stored.getString("changer.name")
                + ", changedate " + stored.get("changedate"));
        // A null filter loads every change log record, not just this bill's.
        for (DynamicObject log : BusinessDataServiceHelper.load("msbd_changelog", "*", null)) {
            System.out.println("  log: " + log.getString("optype") + " -> " + log.getString("changestatus") + " "
                    + log.getDynamicObjectCollection("fieldentry"));
        }
    }

    public static void j5() {
        DynamicObject bill = boot();
        ListView list = new ListView(BILL);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Exactly one row is selected in the list's billlistap grid before revise is invoked from
        // the list.
        rows.add(new ListSelectedRow(bill.getPkValue(), "PO-1"));
        ((BillList) list.getControl("billlistap")).setSelectedRows(rows);
        list.invokeOperation("revise");
        System.out.println("list, one row selected, revise:");
        // Printed before the answer, so it shows the confirmation state.
        show(list);
        list.answerConfirm(MessageBoxResult.Yes);
        // After Yes, the list's shown view is the bill form that revise opened; its show type and
        // custom plug-ins are printed.
        FormView view = list.getShownView();
        System.out.println("answered Yes; opened " + view.getFormShowParameter().getFormId() + " in "
                + view.getFormShowParameter().getOpenStyle().getShowType() + " with " + view.getFormShowParameter().getCustPlugins());
        show(view);
        // Revise again from the list while the first bill view is still open.
        list.invokeOperation("revise");
        list.answerConfirm(MessageBoxResult.Yes);
        System.out.println("revise again while the bill is open:");
        show(list);
    }

    public static void j6() {
        DynamicObject bill = boot();
        FormView view = revised(bill);
        // The custom parameter key is "opkey" followed by the bill's pk.
        System.out.println("open bill, revise, Yes; opkey " + view.getFormShowParameter().getCustomParam("opkey" + bill.getPkValue()));
        show(view);
    }

    public static void j7() {
        DynamicObject bill = boot();
        FormView view = revised(bill);
        System.out.println("bill opened for revise:");
        show(view);
        System.out.println("bill opened otherwise (no log yet):");
        // A second view of the same bill, opened directly with ReviseFormPlugin rather than
        // through revise.
        show(open(BILL, bill.getPkValue(), "kd.bos.ext.scmc.changemodel.plugin.ReviseFormPlugin"));
        // The revised view is closed before revise runs again on a new view.
        view.close();
        System.out.println("revised bill closed, which releases the lock; revise again on a new view:");
        show(revised(bill));
    }

    public static void j8() {
        DynamicObject bill = boot();
        FormView view = revised(bill);
        // The first revise save has no edits; the second, inside revisedAndSaved, has the remark
        // and qty changes.
        view.invokeOperation("revisesave");
        System.out.println("revise save without a change:");
        show(view);
        revisedAndSaved(view);
        // getDataChanged is read after the save to show whether the view still counts as changed.
        System.out.println("remark and qty edited, revise save; data changed after reload " + view.getModel().getDataChanged());
        show(view);
        showStored(bill);
    }

    public static void j9() {
        DynamicObject bill = boot();
        FormView view = revisedAndSaved(revised(bill));
        view.invokeOperation("revisesubmit");
        System.out.println("revise submit after revise save; opkey " + view.getFormShowParameter().getCustomParam("opkey" + bill.getPkValue()));
        show(view);
        showStored(bill);
    }

    public static void j10() {
        DynamicObject bill = boot();
        FormView view = revisedAndSaved(revised(bill));
        // Unsubmit straight after a revise save, without a submit, then submit and unsubmit in
        // that order.
        view.invokeOperation("reviseunsubmit");
        System.out.println("revise unsubmit from B1:");
        show(view);
        view.invokeOperation("revisesubmit");
        view.invokeOperation("reviseunsubmit");
        System.out.println("revise submit, then unsubmit:");
        showStored(bill);
    }

    public static void j11() {
        DynamicObject bill = boot();
        FormView view = revised(bill);
        // Valid before any revise save, then again after the edits are saved; the tracker's
        // executed bills are counted after the second call.
        view.invokeOperation("revisevalid");
        System.out.println("revise valid before a revise save:");
        show(view);
        revisedAndSaved(view);
        view.invokeOperation("revisevalid");
        System.out.println("revise valid after revise save; write-back tracker got " + BFTrackerEngine.getExecutedBills().size() + " bill(s)");
        show(view);
        showStored(bill);
    }

    public static void j12() {
        DynamicObject bill = boot();
        FormView view = revised(bill);
        // Change content runs twice, before and after a saved change; after the second call the
        // view's shown view is the drawer whose form id, show type and parentPageId are printed.
        view.invokeOperation("changecontent");
        System.out.println("change content before any change:");
        show(view);
        revisedAndSaved(view);
        view.invokeOperation("changecontent");
        FormView drawer = view.getShownView();
        System.out.println("after revise save: opened " + drawer.getFormShowParameter().getFormId() + " in "
                + drawer.getFormShowParameter().getOpenStyle().getShowType() + ", parentPageId "
                + drawer.getFormShowParameter().getCustomParam("parentPageId"));
        // A new list with no selected rows.
        ListView list = new ListView(BILL);
        list.invokeOperation("changecontent");
        System.out.println("in a list:");
        show(list);
    }

    private static FormView xBillView(DynamicObject bill) {
        DynamicObject xbill = new DynamicObject(EntityMetadataCache.getDataEntityType(XBILL));
        xbill.set("billno", "XPO-1");
        xbill.set("sourcebillid", bill.getPkValue());
        xbill.set("sourcebillentity", BILL);
        // The entry row's pk is read from a reload of the stored bill, taking the first row, so
        // srcrowid points at a saved source row.
        Object rowId = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL).getDynamicObjectCollection("billentry").get(0).getPkValue();
        xbill.getDynamicObjectCollection("billentry").addNew().set("srcrowid", rowId);
        SaveServiceHelper.save(new DynamicObject[]{xbill});
        return open(XBILL, xbill.getPkValue());
    }

    public static void j13() {
        DynamicObject bill = boot();
        // The bill must already hold a saved revision before the change bill's change content is
        // invoked.
        revisedAndSaved(revised(bill));
        FormView xview = xBillView(bill);
        xview.invokeOperation("changecontent");
        FormView drawer = xview.getShownView();
        System.out.println("change content on change bill XPO-1: opened " + drawer.getFormShowParameter().getFormId()
                + ", content_type " + drawer.getFormShowParameter().getCustomParam("content_type"));
    }

    /** The drawer's own plug-ins (another app) fill its change tree; here the host does: one node per logged change. */
    private static TreeView fillTree(FormView drawer, DynamicObject bill) {
        TreeNode root = new TreeNode(null, "root", "changes");
        for (Map<String, List<String>> rows : ChangeHelper.getLastestLogFields(bill.getPkValue(), BILL).values()) {
            // Node ids join the row id and field key; for example, row id r with field qty gives
            // id r + "qty" under the root.
            rows.forEach((rowId, fields) -> fields.forEach(f -> root.getChildren().add(new TreeNode("root", rowId + f, f))));
        }
        // The tree is cached as JSON under the drawer's page id followed by "_treeNodes", and then
        // a TreeView named changetreeview is added to the drawer.
        drawer.getPageCache().put(drawer.getPageId() + "_treeNodes", SerializationUtils.toJsonString(root));
        TreeView tree = new TreeView("changetreeview");
        drawer.addControl(tree);
        return tree;
    }

    public static void j14() {
        DynamicObject bill = boot();
        FormView view = revisedAndSaved(revised(bill));
        view.invokeOperation("changecontent");
        TreeView tree = fillTree(view.getShownView(), bill);
        ((EntryGrid) view.getControl("billentry")).fireCellClick(0, "qty");
        System.out.println("bill: click on row 0, qty: focused " + tree.getFocusNode().getId() + ", expanded " + tree.getExpandedNodeIds());
        FormView xview = xBillView(bill);
        xview.invokeOperation("changecontent");
        // A new tree for the change bill's drawer, built from the same source bill's logs, is then
        // clicked in the same way.
        tree = fillTree(xview.getShownView(), bill);
        ((EntryGrid) xview.getControl("billentry")).fireCellClick(0, "qty");
        System.out.println("change bill: click on row 0, qty: focused " + tree.getFocusNode().getId());
    }
}
