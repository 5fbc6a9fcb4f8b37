/*
 * Bill plugin that links entry grid cells to a change-content tree shown in a child page. When
 * listeners are registered, it asks the change log which entries changed and listens to clicks on
 * those grids. When content_type is xbill, it asks about the source bill named on the model;
 * otherwise it asks about the bill itself. A click builds a node id from the row's identifier plus
 * the clicked field key. It finds that node in the tree JSON cached by the child page, then
 * focuses and expands it there.
 */
package kd.bos.ext.scmc.changemodel.plugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class ChangeContentPlugin extends AbstractBillPlugIn implements CellClickListener {
    public ChangeContentPlugin() {
    }

    public void registerListener(EventObject e) {
        // For xbill the entity and key come from the sourcebillentity and sourcebillid fields
        // instead of the current bill.
        String contentType = (String)this.getView().getFormShowParameter().getCustomParam("content_type");
        Set<String> entryKeys;
        if ("xbill".equals(contentType)) {
            Object pkId = this.getModel().getValue("sourcebillid");
            String entityId = (String)this.getModel().getValue("sourcebillentity");
            entryKeys = ChangeHelper.getEntryKeyByLog(entityId, pkId);
        } else {
            String entityId = this.getModel().getDataEntity().getDataEntityType().getName();
            Object pkId = this.getModel().getDataEntity().getPkValue();
            entryKeys = ChangeHelper.getEntryKeyByLog(entityId, pkId);
        }

        for (String entryKey : entryKeys) {
            EntryGrid grid = this.getControl(entryKey);
            // Entry keys with no matching grid control on this form are skipped.
            if (grid != null) {
                grid.addCellClickListener(this);
            }
        }

    }

    public void cellClick(CellClickEvent e) {
        int row = e.getRow();
        // Clicks with a negative row index do nothing.
        if (row >= 0) {
            String entrykey = ((EntryGrid)e.getSource()).getEntryKey();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(entrykey);
            if (entrys != null) {
                DynamicObject entry = entrys.get(row);
                if (entry != null) {
                    String fieldKey = e.getFieldKey();
                    FormShowParameter param = this.getView().getFormShowParameter();
                    // The child page is found through the page id in the custom parameter
                    // contentview_pageid; without that id or that view the click does nothing.
                    String childPageId = (String)param.getCustomParam("contentview_pageid");
                    if (!StringUtils.isEmpty(childPageId)) {
                        IFormView view = this.getView().getView(childPageId);
                        if (view != null) {
                            TreeView treeview = view.getControl("changetreeview");
                            // The child page keeps its tree serialized as JSON in its own page
                            // cache, under its page id followed by _treeNodes.
                            String searchNodesCacheKey = view.getPageId() + "_treeNodes";
                            String treeJson = view.getPageCache().get(searchNodesCacheKey);
                            if (!StringUtils.isEmpty(treeJson)) {
                                TreeNode root = SerializationUtils.fromJsonString(treeJson, TreeNode.class);
                                // Node ids are the row identifier followed by the field key, e.g.
                                // row key 1001 and field qty give 1001qty.
                                String id = "";
                                String contentType = (String)this.getView().getFormShowParameter().getCustomParam("content_type");
                                if ("xbill".equals(contentType)) {
                                    String entityId = this.getModel().getDataEntityType().getName();
                                    // For xbill the identifier is the value of the field named by
                                    // srcid in the change model's settings for this entry; if no
                                    // such setting exists, id stays empty.
                                    DynamicObject changeModel = ChangeHelper.getChangeModel4XBill(entityId);
                                    Map<String, Map<String, String>> entryAndOp = ChangeHelper.getXBillEntryAndOp(changeModel);
                                    if (entryAndOp != null && entryAndOp.size() > 0) {
                                        Map<String, String> map = entryAndOp.get(entrykey);
                                        if (map != null) {
                                            String srcId = map.get("srcid");
                                            if (StringUtils.isNotBlank(srcId)) {
                                                id = entry.get(srcId) + fieldKey;
                                            }
                                        }
                                    }
                                } else {
                                    // Otherwise the row's own primary key is used.
                                    id = entry.getPkValue() + fieldKey;
                                }

                                TreeNode node = ChangeHelper.findNodeById(root, id);
                                if (node != null) {
                                    treeview.focusNode(node);
                                    treeview.expand(node.getId());
                                    // The child view's pending focus and expand actions are sent
                                    // to the client through this view.
                                    this.getView().sendFormAction(view);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }
}
