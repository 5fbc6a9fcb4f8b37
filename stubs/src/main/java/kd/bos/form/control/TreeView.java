// Stand-in for the host platform: a tree control that keeps its focused and expanded nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private TreeNode focusNode;
    private final List<String> expandedNodeIds = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void focusNode(TreeNode node) {
        this.focusNode = node;
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public List<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }
}
