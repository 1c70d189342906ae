package cern.accsoft.commons.util.collections.tree;

import java.util.LinkedHashMap;

/**
 * A {@link LinkedHashMapTreeNode} is a {@link EditableTreeNode} that uses {@link LinkedHashMap} as data structure to
 * store it's children. That means the performance of {@link LinkedHashMapTreeNode#getChildNodes()} can not be
 * guaranteed but is O(n).
 * 
 * @param <T>
 *            the children type
 */
public class LinkedHashMapTreeNode<T> extends AbstractMapTreeNode<T, LinkedHashMapTreeNode<T>> {
    private static final long serialVersionUID = 1L;

    /**
     * Root constructor. Children of every node iterate in the order their values were first added.
     */
    LinkedHashMapTreeNode() {
        super(new LinkedHashMap<>());
    }

    private LinkedHashMapTreeNode(LinkedHashMapTreeNode<T> parent) {
        super(new LinkedHashMap<>(), parent);
    }

    /**
     * Adding a value that is already present does not move it, because addChild returns the
     * existing node without putting it again.
     */
    @Override
    protected LinkedHashMapTreeNode<T> createChildNode() {
        return new LinkedHashMapTreeNode<>(this);
    }
}
