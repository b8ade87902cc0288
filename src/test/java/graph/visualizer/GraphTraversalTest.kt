/*
 * Checks Graph's traversal and structure queries on the sample and branches models. It covers
 * breadth- and depth-first order, forward and undirected reachability, topological order, shortest
 * paths, connected sub-graphs and disjoint parts. It also covers the level each node gets under
 * every Alignment. The expected lists fix exact visiting orders, so any change in how neighbours
 * are taken up shows here.
 */
package graph.visualizer

import graph.visualizer.Models.layer
import graph.visualizer.Models.names
import graph.visualizer.Models.node
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GraphTraversalTest {
    private val sample = Models.build(Models.sample())

    /**
     * Maps names to this graph's nodes, keeping their order, to compare with a node path.
     */
    private fun Graph<UniModelNode>.named(vararg names: String) = names.map { node(it) }

    @Test
    fun searchesAndTraversals() {
        // Without a start, bfs begins from the sources and goes level by level: input and weights,
        // conv, relu and sigmoid, add, output.
        assertEquals(listOf("input", "weights", "conv", "relu", "sigmoid", "add", "output"), names(sample.bfs()))
        assertEquals(listOf("relu", "add", "output"), names(sample.bfs(sample.node("relu"))))
        // From input, the search runs along conv, relu, add and output before it backtracks to
        // sigmoid. weights is never reached, since it only feeds conv.
        assertEquals(listOf("input", "conv", "relu", "add", "output", "sigmoid"), names(sample.dfs(sample.node("input"))))
        // Without a start, dfs needs exactly one source, and sample has two.
        assertEquals(
            "To calculate DFS the graph should have only one source: found 2",
            assertThrows<IllegalStateException> { sample.dfs() }.message
        )
        val branches = Models.build(Models.branches())
        // branches has the single source input, so dfs follows relu1 through concat to output
        // before visiting the other relus.
        assertEquals(listOf("input", "relu1", "concat", "output", "relu2", "relu3", "relu4"), names(branches.dfs()))

        // With false, only forward edges are followed. With true, edges are also followed
        // backwards, reaching every node of this connected graph.
        assertEquals(listOf("sigmoid", "add", "output"), names(sample.traverse(sample.node("sigmoid"), false)))
        assertEquals(sample.nodes, sample.traverse(sample.node("sigmoid"), true).toSet())
    }

    @Test
    fun topologicalOrderAndShortestPath() {
        val order = sample.topologicallySorted()
        assertEquals(sample.nodes, order.toSet())
        // Every edge's source must come before its target in the order.
        sample.edges.forEach { assertTrue(order.indexOf(it.sourceNode) < order.indexOf(it.targetNode), "$it") }
        // Starting from relu still orders the whole graph, not only what relu reaches.
        assertEquals(sample.nodes, sample.topologicallySorted(sample.node("relu")).toSet())

        assertEquals(sample.named("input", "conv", "relu", "add", "output"), sample.shortestPath(sample.node("input"), sample.node("output")))
        // A path against the edge direction, or one between siblings, gives an empty list.
        assertEquals(emptyList<UniModelNode>(), sample.shortestPath(sample.node("output"), sample.node("input")))
        assertEquals(emptyList<UniModelNode>(), sample.shortestPath(sample.node("relu"), sample.node("sigmoid")))
    }

    @Test
    fun subGraphsConnectedAndDisjoint() {
        val branches = Models.build(Models.branches())
        val both = sample + branches
        // subGraphWithNode returns the whole connected part that holds the node, here equal to
        // each model built alone.
        assertEquals(sample, both.subGraphWithNode(sample.node("relu")))
        assertEquals(branches, both.subGraphWithNode(branches.node("concat")))
        assertTrue(sample.isConnected())
        assertFalse(both.isConnected())
        // a → b → a: a cycle, no node without an input
        val cycle = Models.build(Models.graph(listOf(layer("a", "A"), layer("b", "B")), "a->b", "b->a"))
        // A cycle has no source, yet it still counts as connected and as a single disjoint part.
        assertTrue(cycle.isConnected())
        assertEquals(listOf(cycle), cycle.disjoint())
        assertEquals(setOf(sample, branches), both.disjoint().toSet())
        assertEquals(listOf(sample), sample.disjoint())
    }

    @Test
    fun levelingUnderEachAlignment() {
        // input → a → b → add ← k (a Const feeding the third level), add → out, and a → probe (a sink on the second level)
        val graph = Models.build(Models.graph(
            listOf(layer("input", "Placeholder", inputs = 0), layer("k", "Const", inputs = 0), layer("a", "A", outputs = 2),
                layer("b", "B"), layer("add", "Add", inputs = 2), layer("out", "Output", outputs = 0), layer("probe", "Output", outputs = 0)),
            "input->a", "a->b", "a:1->probe", "b->add", "k->add:1", "add->out"
        ))
        // Levels are keyed by name so they can be compared with plain maps.
        fun levels(alignment: Alignment) = graph.leveling(alignment).mapKeys { it.key.nodeName() }
        // Each node's level is its longest distance from a source: input to a, to b, to add gives
        // add level 3, and k stays at 0.
        val top = mapOf("input" to 0, "k" to 0, "a" to 1, "b" to 2, "probe" to 2, "add" to 3, "out" to 4)
        assertEquals(top, levels(Alignment.Unordered))
        assertEquals(top, levels(Alignment.AlignTop))
        // Centered and AlignBottom lift the Const k from level 0 to level 2, just above add.
        // Distributed and AlignBottom move the sink probe from level 2 down to the last level, 4.
        assertEquals(top + mapOf("k" to 2), levels(Alignment.Centered))
        assertEquals(top + mapOf("probe" to 4), levels(Alignment.Distributed))
        assertEquals(top + mapOf("k" to 2, "probe" to 4), levels(Alignment.AlignBottom))
        // For every alignment except Unordered, the map iterates in ascending level order.
        Alignment.values().filter { it != Alignment.Unordered }.forEach { alignment ->
            assertEquals(levels(alignment).values.sorted(), levels(alignment).values.toList(), "$alignment")
        }
    }
}
