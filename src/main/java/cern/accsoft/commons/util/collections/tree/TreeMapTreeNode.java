/*
 * Tree node whose children sit in a TreeMap ordered by the given comparator, so getChildNodes
 * lists them in that order and values that compare as equal share one child.
 */
package cern.accsoft.commons.util.collections.tree;

import java.util.Comparator;
import java.util.TreeMap;

public class TreeMapTreeNode<T> extends AbstractMapTreeNode<T, TreeMapTreeNode<T>> {
    private static final long serialVersionUID = 1L;

    private final Comparator<? super T> childrenComparator;

    TreeMapTreeNode(Comparator<? super T> childrenComparator) {
        super(new TreeMap<>(childrenComparator));
        this.childrenComparator = childrenComparator;
    }

    private TreeMapTreeNode(Comparator<? super T> childrenComparator, TreeMapTreeNode<T> parent) {
        super(new TreeMap<>(childrenComparator), parent);
        this.childrenComparator = childrenComparator;
    }

    @Override
    protected TreeMapTreeNode<T> createChildNode() {
        // Hands the comparator down so every descendant orders its children the same way.
        return new TreeMapTreeNode<>(this.childrenComparator, this);
    }
}
