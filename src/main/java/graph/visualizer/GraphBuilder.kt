/*
 * Collects nodes and edges in mutable sets and turns them into a Graph with toGraph. One
 * constructor copies a graph's sets as they are, while the other sends each edge through addEdge
 * so the config's duplicate and missing-node rules apply. Each add method returns the builder so
 * calls can be chained.
 */
package graph.visualizer

class GraphBuilder<N : Node<N>>(private val graphConfig: GraphConfig = GraphConfig.default) {

    constructor(
        graph: Graph<N>,
        graphConfig: GraphConfig = GraphConfig.default
    ) : this(graphConfig) {
        nodes.addAll(graph.nodes)
        edges.addAll(graph.edges)
    }

    constructor(
        nodes: Set<N>,
        edges: Set<Edge<N>>,
        graphConfig: GraphConfig = GraphConfig.default
    ) : this(graphConfig) {
        this.nodes.addAll(nodes)
        // With failOnMissingNodes set, an edge whose endpoint is not in the given nodes throws
        // here; otherwise its endpoints are added.
        edges.forEach(::addEdge)
    }

    companion object {}


    private val nodes = mutableSetOf<N>()
    private val edges = mutableSetOf<Edge<N>>()


    fun addNode(node: N, failOnDuplicates: Boolean = graphConfig.failOnDuplicates): GraphBuilder<N> {
        require(!failOnDuplicates || !nodes.contains(node)) { "Node $node is already a part of this graph!" }

        if (!nodes.contains(node))
            nodes.add(node)

        return this
    }

    fun addEdge(
        edge: Edge<N>,
        failOnDuplicates: Boolean = graphConfig.failOnDuplicates,
        failOnMissingNodes: Boolean = graphConfig.failOnMissingNodes
    ): GraphBuilder<N> {

        require(!failOnDuplicates || !edges.contains(edge))

        if (!edges.contains(edge)) {
            require(!failOnMissingNodes || nodes.contains(edge.sourceNode)) { "The edge's source (${edge.sourceNode}) is not a part of this graph!" }
            require(!failOnMissingNodes || nodes.contains(edge.targetNode)) { "The edge's target (${edge.targetNode}) is not a part of this graph!" }
            // Passing false keeps an endpoint that is already present from throwing when
            // failOnDuplicates is set.
            addNode(edge.sourceNode, false)
            addNode(edge.targetNode, false)
            edges.add(edge)
        }

        return this
    }

    /**
     * The builder's own sets are passed, not copies, so later adds also change this graph's sets.
     */
    fun toGraph() = Graph(nodes = nodes, edges = edges, graphConfig = graphConfig)
}
