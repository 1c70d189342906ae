/*
 * Checks the three tree factories of Trees. Each root has no parent and each child points back to
 * its root. Child order follows the kind of map behind the tree: unspecified for hash, insertion
 * order for linked, comparator order for sorted. It also checks that adding a value that is
 * already present returns the existing node with its subtree. Last, it checks that removeChild
 * detaches a whole subtree and that getChildNodes hands out a copy.
 */
package cern.accsoft.commons.util.collections.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TreesTest {

    /**
     * Lists the child values in the order that getChildNodes yields them, which is what the order
     * assertions compare.
     */
    private static List<String> childValues(TreeNode<String> node) {
        return node.getChildNodes().stream().map(TreeNode::getNodeValue).collect(Collectors.toList());
    }

    private static void addChildren(EditableTreeNode<String> node) {
        for (String value : new String[] { "pear", "apple", "fig" }) {
            node.addChild(value);
        }
    }

    @Test
    void buildAndWalkATreeOfEachOrder() {
        EditableTreeNode<String> hash = Trees.newHashMapTree();
        EditableTreeNode<String> linked = Trees.newLinkedHashMapTree();
        EditableTreeNode<String> sorted = Trees.newTreeMapTree(Comparator.<String> reverseOrder());
        for (EditableTreeNode<String> root : List.of(hash, linked, sorted)) {
            root.setNodeValue("fruit");
            addChildren(root);
            assertNull(root.getParentNode());
            for (EditableTreeNode<String> child : root.getChildNodes()) {
                assertSame(root, child.getParentNode());
                assertEquals("fruit", child.getParentNode().getNodeValue());
            }
        }
        // The order of the hash tree is unspecified, so only the set of values is compared.
        assertEquals(Set.of("pear", "apple", "fig"), Set.copyOf(childValues(hash)));
        assertEquals(List.of("pear", "apple", "fig"), childValues(linked));
        assertEquals(List.of("pear", "fig", "apple"), childValues(sorted));
    }

    @Test
    void addingAnExistingValueReturnsItsNodeAndKeepsItsPlace() {
        EditableTreeNode<String> root = Trees.newLinkedHashMapTree();
        addChildren(root);
        EditableTreeNode<String> apple = root.getChildNodes().stream()
                .filter(n -> n.getNodeValue().equals("apple")).findFirst().get();
        apple.addChild("seed");

        // Adding apple again returns the same node with its seed child, and the node does not move
        // to the end of the insertion order.
        assertSame(apple, root.addChild("apple"));
        assertEquals(List.of("seed"), childValues(root.addChild("apple")));
        assertEquals(List.of("pear", "apple", "fig"), childValues(root));
    }

    @Test
    void removeChildDetachesTheNodeWithItsSubtree() {
        // A null comparator is accepted and gives natural order, as the apple, pear assertion
        // below shows.
        EditableTreeNode<String> root = Trees.newTreeMapTree(null);
        addChildren(root);
        root.addChild("fig").addChild("leaf");

        EditableTreeNode<String> removed = root.removeChild("fig");
        assertEquals("fig", removed.getNodeValue());
        assertEquals(List.of("leaf"), childValues(removed));
        assertEquals(List.of("apple", "pear"), childValues(root));
        assertNull(root.removeChild("fig"));
        // a copy: changing it leaves the tree alone
        root.getChildNodes().clear();
        assertEquals(2, root.getChildNodes().size());
    }
}
