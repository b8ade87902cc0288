package graph.visualizer

/**
 * Equality and hashing use only nodes and edges. The config decides how incident edges are looked
 * up and whether that is precomputed.
 */
class Graph<N : Node<N>>(val nodes: Set<N>, val edges: Set<Edge<N>>, val graphConfig: GraphConfig) {

    enum class SpecialNodeType {
        Source, Sink
    }

    enum class EdgeType {
        In, Out
    }

    private val specialNodes = mutableMapOf<SpecialNodeType, List<N>>()
    private val nodeInEdges = mutableMapOf<N, MutableSet<Edge<N>>>()
    private val nodeOutEdges = mutableMapOf<N, MutableSet<Edge<N>>>()

    init {
        // Eager precomputes every node's incoming and outgoing edges once, so later lookups are
        // plain map reads.
        if (graphConfig.cacheStrategy == CacheStrategy.Eager) {
            edges.forEach {
                nodeInEdges.getOrPut(it.targetNode) { mutableSetOf() }.add(it)
                nodeOutEdges.getOrPut(it.sourceNode) { mutableSetOf() }.add(it)
            }
            // Nodes with no edges still get empty entries, so each graph node has a key in both
            // maps.
            nodes.forEach {
                nodeInEdges.getOrPut(it) { mutableSetOf() }
                nodeOutEdges.getOrPut(it) { mutableSetOf() }
            }

            // Sorting per node here means Eager lookups return edges in the same order as the
            // uncached path.
            nodes.forEach {
                nodeInEdges[it] = nodeInEdges[it].orEmpty().sortedEdges()
                nodeOutEdges[it] = nodeOutEdges[it].orEmpty().sortedEdges()
            }
        }
    }


    /**
     * Returns a sorted copy of this list of nodes
     */
    private fun List<N>.sortedNodes() = sorted().toList()

    /**
     * Returns a sorted copy of this set of edges
     */
    private fun Set<Edge<N>>.sortedEdges() = sorted().toMutableSet()

    private fun collectNodeEdges(node: N, edgeType: EdgeType): Set<Edge<N>> =
        edges.filter {
            when (edgeType) {
                EdgeType.In  -> it.targetNode
                EdgeType.Out -> it.sourceNode
            } == node
        }.toMutableSet().sortedEdges()


    private fun nodeEdges(node: N, edgeType: EdgeType): Set<Edge<N>> {
        // Throws IllegalArgumentException for a node outside this graph, whatever the cache
        // strategy.
        require(nodes.contains(node)) { "Node $node is not a part of this graph!" }
        val nodeEdges = when (edgeType) {
            EdgeType.In  -> nodeInEdges
            EdgeType.Out -> nodeOutEdges
        }

        return when (graphConfig.cacheStrategy) {
            // Falls back to scanning all edges when no entry is cached for this node.
            CacheStrategy.Lazy  -> nodeEdges[node] ?: collectNodeEdges(node, edgeType)
            CacheStrategy.Eager -> nodeEdges[node].orEmpty()
            CacheStrategy.None  -> collectNodeEdges(node, edgeType)
        }
    }

    fun inEdges(node: N) = nodeEdges(node, EdgeType.In)

    fun outEdges(node: N) = nodeEdges(node, EdgeType.Out)

    private fun filteredNodes(filter: N.() -> Boolean) = nodes
        .filter(filter)
        .sortedNodes()


    /**
     * Returns all the nodes that are sources, that is to say, the nodes that have no entry edges(i.e.
     * incoming edges).
     *
     * @return A list of sources.
     */
    fun sources() = specialNodes.getOrPut(SpecialNodeType.Source) { filteredNodes { inEdges(this).isEmpty() } }

    /**
     * Returns all the nodes that are sinks, that is to say, the nodes that have no exit edges (i.e.
     * edges coming from this node)
     *
     * @return A list of sinks.
     */
    fun sinks() = specialNodes.getOrPut(SpecialNodeType.Sink) { filteredNodes { outEdges(this).isEmpty() } }


    fun toGraphBuilder() = GraphBuilder(this, graphConfig)

    /**
     * Ignores graphConfig, so graphs with the same nodes and edges are equal under different
     * configs.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is Graph<*>  -> nodes == other.nodes
                               && edges == other.edges
            else           -> false
        }
    }

    override fun hashCode(): Int {
        var result = nodes.hashCode()
        result = 31 * result + edges.hashCode()
        return result
    }

    /**
     * The result takes this graph's config; the config of other is dropped.
     */
    operator fun plus(other: Graph<N>) = Graph(
        nodes = nodes + other.nodes,
        edges = edges + other.edges,
        graphConfig = graphConfig
    )

    /**
     * True when other is a subgraph: all of its nodes and all of its edges are present here.
     */
    operator fun contains(other: Graph<N>) = nodes.containsAll(other.nodes) && edges.containsAll(other.edges)
}
