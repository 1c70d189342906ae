package cern.accsoft.commons.util.collections.tree;

import java.util.HashMap;

/**
 * A {@link HashMapTreeNode} is a {@link EditableTreeNode} that uses {@link HashMap} as data structure to store it's
 * children. That means the performance of {@link HashMapTreeNode#getChildNodes()} can not be guaranteed but is O(n).
 * 
 * @param <T>
 *            the children type
 */
public class HashMapTreeNode<T> extends AbstractMapTreeNode<T, HashMapTreeNode<T>> {
    private static final long serialVersionUID = 1L;

    /**
     * Root constructor. A root has no parent and a null value until one is set. It is
     * package-private, so roots come from Trees.
     */
    HashMapTreeNode() {
        super(new HashMap<>());
    }

    private HashMapTreeNode(HashMapTreeNode<T> parent) {
        super(new HashMap<>(), parent);
    }

    /**
     * Every child gets its own HashMap, so sibling order is unspecified at every level.
     */
    @Override
    protected HashMapTreeNode<T> createChildNode() {
        return new HashMapTreeNode<>(this);
    }
}
