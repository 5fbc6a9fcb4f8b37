/*
 * JUnit tests drive the change-model revise flow on ChangeModelDemo's bill and change scheme,
 * using form and list views to invoke operations, answer confirmations and read messages, control
 * states and stored data. Each test starts from cleared data and metadata, with one saved bill
 * PO-1 at version 3. Helpers open a bill view, revise from the list or from the open bill, add
 * change log rows in a given status and reload the stored bill. A test can thus set the log or
 * scheme state before invoking revise, revisesave, revisesubmit, reviseunsubmit, revisevalid or
 * changecontent, then check messages, editability, status, version, logs and locks.
 */
package kd.bos.ext.example;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ChangeModelJobsTest {
    private static final String BILL = ChangeModelDemo.BILL;
    /**
     * The bill saved in boot; reviseValidVersionRule replaces it with other saved bills so the
     * helpers act on those.
     */
    private DynamicObject bill;

    @BeforeEach
    void boot() {
        // Both stores are cleared before register, so each test gets a fresh scheme and bill
        // whatever order tests run in.
        DataStore.clear();
        EntityMetadataCache.clear();
        ChangeModelDemo.register();
        ChangeModelDemo.saveChangeModel();
        bill = ChangeModelDemo.saveBill("PO-1", "3");
    }

    /**
     * Opens entity at pk in the given status, with a list view of the same entity as parent; a
     * null pk is used for a new bill.
     */
    private static FormView open(String entity, Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return FormView.open(parameter, new ListView(entity));
    }

    /**
     * The most recent message; it throws IndexOutOfBoundsException if the view has shown none, so
     * call it only after an operation that reports.
     */
    private static String last(FormView view) {
        List<String> messages = view.getMessages();
        return messages.get(messages.size() - 1);
    }

    /**
     * With no pks nothing is selected, which is how the empty-selection refusal is reached; the
     * Yes answer after the invoke lets a confirmed revise go ahead.
     */
    private static ListView reviseInList(String entity, Object... pks) {
        ListView list = new ListView(entity);
        if (pks.length > 0) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : pks) {
                rows.add(new ListSelectedRow(pk, "PO"));
            }
            ((BillList) list.getControl("billlistap")).setSelectedRows(rows);
        }
        list.invokeOperation("revise");
        list.answerConfirm(MessageBoxResult.Yes);
        return list;
    }

    /**
     * Revise on the open bill in edit mode, confirmed with Yes, the usual starting point of the
     * save, submit and valid tests.
     */
    private FormView revised() {
        FormView view = open(BILL, bill.getPkValue(), OperationStatus.EDIT);
        view.invokeOperation("revise");
        view.answerConfirm(MessageBoxResult.Yes);
        return view;
    }

    /**
     * Each call adds one more log row for the current bill, saved through SaveServiceHelper.
     */
    private void log(String status) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("msbd_changelog"));
        log.set("billentity", BILL);
        log.set("billid", bill.getPkValue());
        log.set("changestatus", status);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * Reloads from storage, so assertions see what was saved rather than the view's model.
     */
    private DynamicObject stored() {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL);
    }

    @Test
    void reviseFromListOpensTheBillInReviseModeAndClosingReleasesTheLock() {
        // After revise from the list the shown view is in status B1 with no unsaved change, only
        // remark and qty editable, and qty marked.
        FormView view = reviseInList(BILL, bill.getPkValue()).getShownView();
        assertEquals("B1", view.getModel().getValue("changestatus"));
        assertFalse(view.getModel().getDataChanged());
        assertTrue(view.isEnabled("remark") && view.isEnabled("qty"));
        assertFalse(view.isEnabled("billno") || view.isEnabled("price"));
        assertTrue(view.getMarkedFields().contains("qty"));
        // A revise lock on the bill's pk in default_netctrl: require fails while the view is open
        // and succeeds after close, which shows closing releases the lock.
        MutexLockInfo lock = new MutexLockInfo(bill.getPkValue().toString(), "PO-1", "default_netctrl", BILL, "revise", true, null);
        assertFalse(MutexHelper.require(view, lock, new StringBuilder()));
        view.close();
        assertTrue(MutexHelper.require(view, lock, new StringBuilder()));
    }

    @Test
    void reviseFromListRefusals() {
        // Each call checks one refusal in turn: no selection, two rows, an id that is not stored
        // (42), then log statuses B and B2, each added after the previous one.
        assertTrue(last(reviseInList(BILL)).startsWith("没有选择任何数据"));
        assertTrue(last(reviseInList(BILL, 1L, 2L)).startsWith("不支持批量更正"));
        assertTrue(last(reviseInList(BILL, 42L)).startsWith("数据已经不存在"));
        log("B");
        assertTrue(last(reviseInList(BILL, bill.getPkValue())).startsWith("单据已在变更中"));
        log("B2");
        assertTrue(last(reviseInList(BILL, bill.getPkValue())).startsWith("单据已更正提交"));
        // With a log in status C one revise goes ahead; a second revise on the same bill is then
        // refused because the first is still running.
        log("C");
        reviseInList(BILL, bill.getPkValue());
        assertTrue(last(reviseInList(BILL, bill.getPkValue())).startsWith("单据PO正在执行"));
        // Deleting the only scheme leaves nothing to match, which gives the missing-scheme
        // refusal.
        DataStore.delete("msbd_changemodel", changeModel().getPkValue());
        assertTrue(last(reviseInList(BILL, bill.getPkValue())).startsWith("未找到符合条件的变更方案"));
    }

    private static DynamicObject changeModel() {
        // The first stored scheme; boot saves just one, and this throws if a test has deleted it.
        return BusinessDataServiceHelper.load("msbd_changemodel", "*", null)[0];
    }

    @Test
    void reviseWithoutRevisableFieldIsRefused() {
        DynamicObject model = changeModel();
        // An empty fieldentry leaves no revisable field, so revise is refused instead of opening
        // the bill.
        model.getDynamicObjectCollection("fieldentry").clear();
        SaveServiceHelper.save(new DynamicObject[]{model});
        assertTrue(last(reviseInList(BILL, bill.getPkValue())).startsWith("变更方案中不存在可更正的字段"));
    }

    @Test
    void reviseOnTheOpenBill() {
        FormView view = revised();
        assertEquals("B1", view.getModel().getValue("changestatus"));
        // Revise leaves an opkey marker keyed by the bill's pk and adds ReviseFormPlugin as the
        // first custom plugin.
        assertEquals("revise", view.getFormShowParameter().getCustomParam("opkey" + bill.getPkValue()));
        assertTrue(view.getFormShowParameter().getCustPlugins().get(0).endsWith("ReviseFormPlugin"));
        assertTrue(view.isEnabled("remark") && !view.isEnabled("billno"));

        // A new, unsaved bill in ADDNEW status cannot be revised.
        FormView added = open(BILL, null, OperationStatus.ADDNEW);
        added.invokeOperation("revise");
        added.answerConfirm(MessageBoxResult.Yes);
        assertTrue(last(added).startsWith("不允许在新增状态下执行更正操作"));
    }

    @Test
    void billOpenedOtherwiseShowsNormallyUnlessTheLogSaysB1() {
        FormView view = open(BILL, bill.getPkValue(), OperationStatus.EDIT);
        // Setting the marker and plugin by hand without a B1 log is not enough: the reopened view
        // keeps remark locked and drops the marker. Once a B1 log exists, the same parameters
        // reopen the bill editable.
        view.getFormShowParameter().setCustomParam("opkey" + bill.getPkValue(), "revise");
        view.getFormShowParameter().addCustPlugin("kd.bos.ext.scmc.changemodel.plugin.ReviseFormPlugin");
        FormView reopened = FormView.open(view.getFormShowParameter(), new ListView(BILL));
        assertFalse(reopened.isEnabled("remark"));
        assertNull(reopened.getFormShowParameter().getCustomParam("opkey" + bill.getPkValue()));
        log("B1");
        view.getFormShowParameter().setCustomParam("opkey" + bill.getPkValue(), "revise");
        assertTrue(FormView.open(view.getFormShowParameter(), new ListView(BILL)).isEnabled("remark"));
    }

    @Test
    void reviseSaveStampsLogsSavesAndReloads() {
        FormView view = revised();
        // A revisesave with no edits is refused; after remark and row 0's qty change it saves.
        view.invokeOperation("revisesave");
        assertTrue(last(view).startsWith("数据未发生改变"));
        view.getModel().setValue("remark", "second delivery");
        view.getModel().setValue("qty", 12, 0);
        view.invokeOperation("revisesave");

        // The save stamps changer admin and a change date, keeps status B1, and the model shows
        // the same date as storage.
        DynamicObject saved = stored();
        assertEquals("second delivery", saved.getString("remark"));
        assertEquals("admin", saved.getString("changer.name"));
        assertNotNull(saved.get("changedate"));
        assertEquals("B1", saved.getString("changestatus"));
        assertEquals(saved.get("changedate"), view.getModel().getValue("changedate"));
        // The log has optype save and one field row per edit, two here; row 1 holds qty's old
        // value 10.
        DynamicObject log = BusinessDataServiceHelper.load("msbd_changelog", "*", null)[0];
        assertEquals("save", log.getString("optype"));
        assertEquals(2, log.getDynamicObjectCollection("fieldentry").size());
        assertEquals("10", log.getDynamicObjectCollection("fieldentry").get(1).getString("oldvalue"));

        // A view not opened through revise has no marker, so revisesave is refused.
        FormView plain = open(BILL, bill.getPkValue(), OperationStatus.EDIT);
        plain.invokeOperation("revisesave");
        assertTrue(last(plain).startsWith("请先点击“更正”操作"));
    }

    /**
     * Fails the first entity with the message refused; it is hooked onto revisesave through the
     * scheme's validatorentry.
     */
    public static class Refuse extends AbstractValidator {
        @Override
        public void validate() {
            addErrorMessage(dataEntities[0], "refused");
        }
    }

    @Test
    void refusedReviseSaveKeepsTheEdits() {
        DynamicObject model = changeModel();
        DynamicObject row = model.getDynamicObjectCollection("validatorentry").addNew();
        row.set("opkey", "revisesave");
        row.set("validator", Refuse.class.getName());
        SaveServiceHelper.save(new DynamicObject[]{model});
        FormView view = revised();
        view.getModel().setValue("remark", "changed");
        view.invokeOperation("revisesave");
        // The view still shows changed while storage keeps first delivery, so a refused save
        // neither writes nor loses the edit.
        assertEquals("refused", last(view));
        assertEquals("changed", view.getModel().getValue("remark"));
        assertEquals("first delivery", stored().getString("remark"));
    }

    @Test
    void reviseSaveGoesOnToReviseValidWhenTheModelAsks() {
        DynamicObject model = changeModel();
        // needsavevalid makes revisesave continue into revisevalid, so the status becomes C and
        // the version goes from 3 to 4.
        model.set("needsavevalid", true);
        SaveServiceHelper.save(new DynamicObject[]{model});
        FormView view = revised();
        view.getModel().setValue("remark", "changed");
        view.invokeOperation("revisesave");
        assertEquals("C", stored().getString("changestatus"));
        assertEquals("4", stored().getString("version"));
    }

    @Test
    void reviseSubmitAndUnsubmit() {
        FormView view = open(BILL, bill.getPkValue(), OperationStatus.EDIT);
        // Without revise first, submit is refused; unsubmit is refused because the bill is not in
        // status B2.
        view.invokeOperation("revisesubmit");
        assertTrue(last(view).startsWith("请先点击“更正”操作"));
        view.invokeOperation("reviseunsubmit");
        assertTrue(last(view).startsWith("只有变更状态为“更正提交”的单据能撤销"));

        view = revised();
        view.getModel().setValue("remark", "changed");
        view.invokeOperation("revisesave");
        view.invokeOperation("revisesubmit");
        assertEquals("B2", stored().getString("changestatus"));
        assertEquals("B2", view.getModel().getValue("changestatus"));
        // After submit the bill is B2 in storage and view, fields are locked and unmarked, the
        // marker is gone and the revise lock can be taken again.
        assertFalse(view.isEnabled("remark") || view.isEnabled("qty"));
        assertTrue(view.getMarkedFields().isEmpty());
        assertNull(view.getFormShowParameter().getCustomParam("opkey" + bill.getPkValue()));
        MutexLockInfo lock = new MutexLockInfo(bill.getPkValue().toString(), "PO-1", "default_netctrl", BILL, "revise", true, null);
        assertTrue(MutexHelper.require(view, lock, new StringBuilder()));

        // Unsubmit brings the status back to B1, and its log row is the last one stored.
        view.invokeOperation("reviseunsubmit");
        assertEquals("B1", stored().getString("changestatus"));
        DynamicObject[] logs = BusinessDataServiceHelper.load("msbd_changelog", "*", null);
        assertEquals("unsubmit", logs[logs.length - 1].getString("optype"));
    }

    @Test
    void reviseSubmitWithoutMarkerIsCheckedOnTheLog() {
        FormView view = revised();
        view.getModel().setValue("remark", "changed");
        view.invokeOperation("revisesave");
        // Closing drops the view's marker, so the reopened view's first submit is decided from the
        // change log; once that submit has made the bill B2, a second one is refused.
        view.close();
        FormView reopened = open(BILL, bill.getPkValue(), OperationStatus.EDIT);
        reopened.invokeOperation("revisesubmit");
        assertEquals("B2", stored().getString("changestatus"));
        reopened.invokeOperation("revisesubmit");
        assertTrue(last(reopened).startsWith("请先点击“更正”操作，再进行“更正提交”"));
    }

    @Test
    void reviseValidRaisesTheVersionAndWritesBack() {
        FormView view = revised();
        // revisevalid before any revisesave is refused.
        view.invokeOperation("revisevalid");
        assertTrue(last(view).startsWith("请先进行“更正保存”"));
        view.getModel().setValue("remark", "changed");
        view.invokeOperation("revisesave");
        // Clearing the tracked bills first makes index 0 the bill written back by this
        // revisevalid.
        BFTrackerEngine.getExecutedBills().clear();
        view.invokeOperation("revisevalid");
        DynamicObject saved = stored();
        assertEquals("C", saved.getString("changestatus"));
        assertEquals("4", saved.getString("version"));
        assertEquals(bill.getPkValue(), BFTrackerEngine.getExecutedBills().get(0).getPkValue());
        assertFalse(view.isEnabled("remark"));
    }

    @Test
    void reviseValidVersionRule() {
        // An empty version comes out as 2 after revisevalid, while v1 is rejected with a format
        // message and the status stays B1.
        bill = ChangeModelDemo.saveBill("PO-3", "");
        FormView view = revised();
        view.getModel().setValue("remark", "changed");
        view.invokeOperation("revisesave");
        view.invokeOperation("revisevalid");
        assertEquals("2", stored().getString("version"));

        bill = ChangeModelDemo.saveBill("PO-4", "v1");
        view = revised();
        view.getModel().setValue("remark", "changed");
        view.invokeOperation("revisesave");
        view.invokeOperation("revisevalid");
        assertEquals("“版本号”字段格式不正确，请修改。", last(view));
        assertEquals("B1", stored().getString("changestatus"));
    }

    private static TreeView showTree(FormView drawer, String nodeId) {
        // A root with one qty child under nodeId is stored as JSON in the drawer's page cache
        // under pageId_treeNodes, and the tree control the cell click focuses is added.
        TreeNode root = new TreeNode(null, "root", "changes");
        root.getChildren().add(new TreeNode("root", nodeId, "qty"));
        drawer.getPageCache().put(drawer.getPageId() + "_treeNodes", SerializationUtils.toJsonString(root));
        TreeView tree = new TreeView("changetreeview");
        drawer.addControl(tree);
        return tree;
    }

    @Test
    void changeContentOpensTheDrawerAndACellClickFocusesTheTree() {
        FormView view = revised();
        view.invokeOperation("changecontent");
        // Before any change is saved there is nothing to show.
        assertTrue(last(view).startsWith("暂时没有可以进行展示的变更内容"));
        view.getModel().setValue("qty", 12, 0);
        view.invokeOperation("revisesave");
        view.invokeOperation("changecontent");
        FormView drawer = view.getShownView();
        assertEquals("msbd_changecontent", drawer.getFormShowParameter().getFormId());
        assertEquals(view.getPageId(), drawer.getFormShowParameter().getCustomParam("parentPageId"));
        // A second changecontent reuses the open drawer instead of showing a new one.
        view.invokeOperation("changecontent");
        assertSame(drawer, view.getShownView());

        // A node id is the entry row's pk followed by the field name, so a row with pk 7 and field
        // qty gives 7qty.
        String nodeId = view.getModel().getEntryEntity("billentry").get(0).getPkValue() + "qty";
        TreeView tree = showTree(drawer, nodeId);
        ((EntryGrid) view.getControl("billentry")).fireCellClick(0, "qty");
        assertEquals(nodeId, tree.getFocusNode().getId());
        assertEquals(nodeId, tree.getExpandedNodeIds().get(0));

        ListView list = new ListView(BILL);
        // From a list the operation is refused.
        list.invokeOperation("changecontent");
        assertTrue(last(list).startsWith("列表不支持“更正内容”操作"));
    }

    @Test
    void changeContentOfAChangeBill() {
        FormView view = revised();
        view.getModel().setValue("qty", 12, 0);
        view.invokeOperation("revisesave");
        // The change bill's entry points at the source row through srcrowid, so its tree node id
        // is built from the source row's pk, not its own.
        Object rowId = stored().getDynamicObjectCollection("billentry").get(0).getPkValue();
        DynamicObject xbill = new DynamicObject(EntityMetadataCache.getDataEntityType(ChangeModelDemo.XBILL));
        xbill.set("sourcebillid", bill.getPkValue());
        xbill.set("sourcebillentity", BILL);
        xbill.getDynamicObjectCollection("billentry").addNew().set("srcrowid", rowId);
        SaveServiceHelper.save(new DynamicObject[]{xbill});

        FormView xview = open(ChangeModelDemo.XBILL, xbill.getPkValue(), OperationStatus.EDIT);
        xview.invokeOperation("changecontent");
        FormView drawer = xview.getShownView();
        // Opened from a change bill, the drawer gets content_type xbill.
        assertEquals("xbill", drawer.getFormShowParameter().getCustomParam("content_type"));
        TreeView tree = showTree(drawer, rowId + "qty");
        ((EntryGrid) xview.getControl("billentry")).fireCellClick(0, "qty");
        assertEquals(rowId + "qty", tree.getFocusNode().getId());
    }
}
