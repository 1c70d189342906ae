/*
 * Sets a trace id on the main thread and reads it back from a task in a one-thread pool whose
 * context definition forwards trace ids. It then prints the id of this process. Last, it builds a
 * tree sorted by natural order and prints it depth first, indenting each level by two more spaces.
 */
package cern.accsoft.commons.util;

import cern.accsoft.commons.util.collections.tree.EditableTreeNode;
import cern.accsoft.commons.util.collections.tree.TreeNode;
import cern.accsoft.commons.util.collections.tree.Trees;
import cern.accsoft.commons.util.executor.ContextAwareExecutors;
import cern.accsoft.commons.util.executor.ContextDefinition;
import cern.accsoft.commons.util.proc.ProcUtils;
import cern.accsoft.commons.util.traceid.TraceIdContextForwarder;
import cern.accsoft.commons.util.traceid.TraceIds;

import java.util.Comparator;
import java.util.concurrent.ExecutorService;

/**
 * A short tour of the library, run from the README: a trace id that follows a task into a pool, the id of this
 * process, and a sorted tree printed by walking it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        TraceIds.setTraceId("example-trace");
        ExecutorService pool = ContextAwareExecutors
                .withContexts(new ContextDefinition(TraceIdContextForwarder::new)).newFixedThreadPool(1);
        // The task reports the name of its worker thread and the trace id it finds there; get()
        // waits for that result before the pool is shut down.
        String seen = pool.submit(() -> Thread.currentThread().getName() + " sees " + TraceIds.getTraceId()).get();
        pool.shutdown();
        System.out.println("main thread set " + TraceIds.getTraceId() + "; " + seen);

        System.out.println("this process: " + ProcUtils.getOfficialApplicationId());

        // Children are kept in comparator order, whatever the order of the addChild calls, so the
        // printout lists apple before citrus, and lemon before orange.
        EditableTreeNode<String> root = Trees.newTreeMapTree(Comparator.<String> naturalOrder());
        root.setNodeValue("fruit");
        EditableTreeNode<String> citrus = root.addChild("citrus");
        citrus.addChild("orange");
        citrus.addChild("lemon");
        root.addChild("apple");
        print(root, "");
    }

    private static void print(TreeNode<String> node, String indent) {
        System.out.println(indent + node.getNodeValue());
        for (TreeNode<String> child : node.getChildNodes()) {
            print(child, indent + "  ");
        }
    }
}
