/*
 * Orders single-node containers by the target port of each one's first outgoing edge, with nulls
 * first.
 */
package graph.visualizer

import java.util.Comparator

import kotlin.collections.first
import kotlin.comparisons.compareValues

class NodeContainerByFirstTargetPortComparator : Comparator<GraphVisualizer.NodeContainerSingle<*>> {
    /**
     * Both containers need at least one out edge, since first() throws on an empty list.
     */
    override fun compare(a: GraphVisualizer.NodeContainerSingle<*>, b: GraphVisualizer.NodeContainerSingle<*>)
            = compareValues(a.outEdges.first().targetPort, b.outEdges.first().targetPort)
}
