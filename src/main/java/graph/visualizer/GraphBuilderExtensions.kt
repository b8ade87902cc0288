/*
 * Turns a UniGraph into a builder by wrapping each layer node in a UniModelNode and linking the
 * wrapped nodes by edge indices.
 */
package graph.visualizer

import uni.model.model.UniEdge
import uni.model.model.UniGraph
import uni.model.model.uni.layer.UniLayer

fun GraphBuilder.Companion.fromUniGraph(
    uniGraph: UniGraph,
    graphConfig: GraphConfig = GraphConfig.default,
): GraphBuilder<*> {
    val nodeMap = uniGraph.layerNode.associateWith { UniModelNode(it) }
    // getValue throws if an edge endpoint is not among layerNode.
    val edges = uniGraph.uniEdges.map { Edge(nodeMap.getValue(it.from), nodeMap.getValue(it.to), it.fromIndex, it.toIndex) }
    return GraphBuilder(nodes = nodeMap.values.toSet(), edges = edges.toSet(), graphConfig = graphConfig)
}
