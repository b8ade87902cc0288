/*
 * Orders node containers by their nodes' natural ordering, placing a null node before any other.
 */
package graph.visualizer

import java.util.Comparator

import kotlin.comparisons.compareValues

class NodeContainerByNodeComparator : Comparator<GraphVisualizer.NodeContainer<*>> {
    override fun compare(a: GraphVisualizer.NodeContainer<*>, b: GraphVisualizer.NodeContainer<*>)
            = compareValues(a.node, b.node)
}
