package daten.database;

import java.util.List;

/**
 * All classes that can be represented in a tree structure
 */
public interface TreeView {
    /**
     * Nodes shown directly below this one in the tree.
     */
    public List<TreeView> getTreeChildren();
    public TreeView getParent();
    public String getName();
}
