/*
 * Keeps a tree node's children in a map keyed by each child's value, so a node has at most one
 * child per key. Subclasses supply the map and build children through createChildNode, which
 * addChild calls before setting the new child's value and storing it under that value.
 */
package cern.accsoft.commons.util.collections.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class AbstractMapTreeNode<T, N extends AbstractMapTreeNode<T, N>> implements EditableTreeNode<T>,
        Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<T, N> children;
    private final N parent;
    private T value;

    protected AbstractMapTreeNode(Map<T, N> children) {
        this(children, null);
    }

    protected AbstractMapTreeNode(Map<T, N> children, N parent) {
        this.children = children;
        this.parent = parent;
    }

    @Override
    public T getNodeValue() {
        return this.value;
    }

    @Override
    public N getParentNode() {
        return this.parent;
    }

    @Override
    public Collection<N> getChildNodes() {
        return new ArrayList<>(this.children.values());
    }

    @Override
    public void setNodeValue(T value) {
        this.value = value;
    }

    @Override
    public N addChild(T childValue) {
        // If a child with a matching key already exists, it is returned as is, so adding the same
        // value twice yields the first node and creates nothing new.
        N childNode = this.children.get(childValue);
        if (childNode == null) {
            childNode = createChildNode();
            childNode.setNodeValue(childValue);
            this.children.put(childValue, childNode);
        }
        return childNode;
    }

    @Override
    public N removeChild(T childValue) {
        // Returns null when no child has that key.
        return this.children.remove(childValue);
    }

    protected abstract N createChildNode();
}
