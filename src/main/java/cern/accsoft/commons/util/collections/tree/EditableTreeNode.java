package cern.accsoft.commons.util.collections.tree;

import java.util.Collection;

/**
 * A {@link TreeNode} whose value and children can be changed. Parent and children are editable nodes too, so a tree
 * can be walked and edited from any of its nodes.
 *
 * @param <T>
 *            the value type of the node
 */
public interface EditableTreeNode<T> extends TreeNode<T> {

    @Override
    EditableTreeNode<T> getParentNode();

    @Override
    Collection<? extends EditableTreeNode<T>> getChildNodes();

    /**
     * @param value the new value of this node
     */
    void setNodeValue(T value);

    /**
     * Adds a child with the given value.
     *
     * @param childValue the value of the child
     * @return the new child node, or the existing child that already holds this value
     */
    EditableTreeNode<T> addChild(T childValue);

    /**
     * Removes the child with the given value.
     *
     * @param childValue the value of the child
     * @return the removed child node, or null if no child holds this value
     */
    EditableTreeNode<T> removeChild(T childValue);
}
