package cern.accsoft.commons.util.collections.tree;

import java.util.Collection;

/**
 * A {@link TreeNode} describes an immutable tree-like structure. It is immutable, since an existing {@link TreeNode}
 * needs to know "how the tree looks like" to function properly, that is, the contract of the {@link TreeNode} can not
 * be held when changing the tree.
 *
 * @param <T>
 *            the value type of the node
 */
public interface TreeNode<T> {

    /**
     * @return the value of this node
     */
    T getNodeValue();

    /**
     * @return the parent node or null, if this node is the root node
     */
    TreeNode<T> getParentNode();

    /**
     * @return the {@link Collection} of children nodes
     */
    Collection<? extends TreeNode<T>> getChildNodes();

}
