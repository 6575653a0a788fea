/*
 * Mutable tree node with a text label. addChild creates a child, attaches it and returns it, so
 * levels can be built by chaining calls.
 */
package app.archive;

import java.util.ArrayList;

public final class TreeNode {
    public final String label;
    public final ArrayList<TreeNode> children;

    public TreeNode(String label) {
        this.label = label;
        this.children = new ArrayList<>();
    }

    public final TreeNode addChild(String label) {
        TreeNode child = new TreeNode(label);
        this.children.add(child);
        return child;
    }
}
