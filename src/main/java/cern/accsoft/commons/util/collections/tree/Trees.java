/*
 * Static factories for parentless root nodes that differ in child order: hash order, insertion
 * order, or comparator order.
 */
package cern.accsoft.commons.util.collections.tree;

import java.util.Comparator;

public class Trees {

    public static <T> EditableTreeNode<T> newHashMapTree() {
        return new HashMapTreeNode<>();
    }

    public static <T> EditableTreeNode<T> newLinkedHashMapTree() {
        return new LinkedHashMapTreeNode<>();
    }

    public static <T> EditableTreeNode<T> newTreeMapTree(Comparator<T> childrenComparator) {
        return new TreeMapTreeNode<>(childrenComparator);
    }
}
