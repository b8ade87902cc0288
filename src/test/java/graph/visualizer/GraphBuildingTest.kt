/*
 * Checks how GraphBuilder and Edge make graphs, both from the sample model and by hand. It covers
 * the node and edge sets, strict and lenient handling of duplicates and unknown nodes, port
 * checks, and the Edge factories. It also covers graph union and containment, copying through a
 * builder, and per-node in- and out-edges, sources and sinks under every CacheStrategy. The shared
 * nodes come from one sample build made when each test instance is created.
 */
package graph.visualizer

import graph.visualizer.Models.names
import graph.visualizer.Models.node
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GraphBuildingTest {
    /**
     * The named nodes below are this build's own objects, so edges made from them match the
     * sample's edges.
     */
    private val sample = Models.build(Models.sample())
    private val input = sample.node("input")
    private val conv = sample.node("conv")
    private val output = sample.node("output")

    @Test
    fun buildsTheGraphOfAUniGraph() {
        assertEquals(listOf("input", "weights", "conv", "relu", "sigmoid", "add", "output"), names(sample.nodes))
        assertEquals(7, sample.edges.size)
        // The third argument is the source port and the fourth the target port: weights port 0
        // feeds conv port 1.
        assertTrue(Edge(sample.node("weights"), conv, 0, 1) in sample.edges)
    }

    @Test
    fun failOnDuplicatesAndFailOnMissingNodes() {
        val strict = GraphBuilder<UniModelNode>().addNode(input)
        // The default builder rejects a node added twice, an edge whose target conv is not yet in
        // the graph, and the same edge added twice.
        assertThrows<IllegalArgumentException> { strict.addNode(input) }
        assertThrows<IllegalArgumentException> { strict.addEdge(Edge(input, conv)) }
        strict.addNode(conv).addEdge(Edge(input, conv))
        assertThrows<IllegalArgumentException> { strict.addEdge(Edge(input, conv)) }

        // With both flags false, the edge adds its missing nodes, and repeated edges and nodes are
        // ignored, so the result has two nodes and one edge.
        val lenient = GraphBuilder<UniModelNode>(GraphConfig(false, false, CacheStrategy.Eager))
            .addEdge(Edge(input, conv)).addEdge(Edge(input, conv)).addNode(input).toGraph()
        assertEquals(setOf(input, conv), lenient.nodes)
        assertEquals(setOf(Edge(input, conv)), lenient.edges)
    }

    @Test
    fun edgePortsAndFactories() {
        // input has one output port and conv two input ports, so source port 1 and target port 2
        // each fail the bound.
        assertEquals("Invalid source port (1 !< 1)", assertThrows<IllegalArgumentException> { Edge(input, conv, 1, 0) }.message)
        assertEquals("Invalid target port (2 !< 2)", assertThrows<IllegalArgumentException> { Edge(input, conv, 0, 2) }.message)
        // input is built with inputs = 0, so it has no target port 0 and cannot be an edge's
        // target.
        assertThrows<IllegalArgumentException> { Edge(conv, input) }

        // createOrNull gives null when either node is null. createOrElse returns the lambda's own
        // object, and createOrFail throws instead.
        assertEquals(Edge(input, conv), Edge.createOrNull(input, conv))
        assertNull(Edge.createOrNull(null, conv))
        val fallback = Edge(conv, output)
        assertSame(fallback, Edge.createOrElse(input, null) { fallback })
        assertEquals(Edge(input, conv), Edge.createOrFail(input, conv))
        assertThrows<IllegalArgumentException> { Edge.createOrFail<UniModelNode>(null, conv) }
    }

    @Test
    fun plusContainsAndToGraphBuilder() {
        val part = GraphBuilder(setOf(input, conv), setOf(Edge(input, conv))).toGraph()
        val other = Models.build(Models.branches())
        val sum = part + other
        assertEquals(part.nodes + other.nodes, sum.nodes)
        assertEquals(part.edges + other.edges, sum.edges)
        // Containment holds when one graph's nodes and edges all lie in the other's, so the larger
        // graph is never in the smaller one.
        assertTrue(part in sum && other in sum && part in sample)
        assertFalse(sum in part || sample in part)
        // Rebuilding through toGraphBuilder or the copying constructor gives an equal graph.
        assertEquals(sample, sample.toGraphBuilder().toGraph())
        assertEquals(sample, GraphBuilder(sample).toGraph())
    }

    @Test
    fun edgesSourcesAndSinksUnderEachCacheStrategy() {
        // Every strategy must give the same answers, and the strategy's name is the failure
        // message.
        CacheStrategy.values().forEach { strategy ->
            val graph = Models.build(Models.sample(), GraphConfig(true, true, strategy))
            val add = graph.node("add")
            // add's in-edges list relu then sigmoid, matching target ports 0 and 1.
            assertEquals(listOf("relu", "sigmoid"), graph.inEdges(add).map { it.sourceNode.nodeName() }, "$strategy")
            assertEquals(listOf(0, 1), graph.inEdges(add).map { it.targetPort }, "$strategy")
            assertEquals(listOf("relu", "sigmoid"), graph.outEdges(graph.node("conv")).map { it.targetNode.nodeName() }, "$strategy")
            assertTrue(graph.inEdges(graph.node("input")).isEmpty() && graph.outEdges(graph.node("output")).isEmpty(), "$strategy")
            // Sources are the nodes with no in-edges, and output is the only node with no
            // out-edges.
            assertEquals(listOf("input", "weights"), names(graph.sources()), "$strategy")
            assertEquals(listOf("output"), names(graph.sinks()), "$strategy")
            // input belongs to the class-level build, a separate set of node objects, so this
            // graph rejects it.
            assertThrows<IllegalArgumentException>("$strategy") { graph.inEdges(input) }
        }
    }
}
