package graph.visualizer

import java.util.LinkedList

private fun <N> Graph<N>.bfs(sources: List<N>): List<N> where N : Node<N> {
    if (sources.isEmpty()) error("To calculate BFS the graph must have sources: none found")
    val result = arrayListOf<N>()
    // This list serves as the queue, read by index and never shrunk. A node may be appended
    // several times before it is dequeued, and the check below drops the repeats.
    val nodes = arrayListOf<N>().also { it.addAll(sources) }
    val usedNodes = mutableSetOf<N>()
    var index = 0
    while (index < nodes.size) {
        val node = nodes[index++]
        if (!usedNodes.contains(node)) {
            result += node

            nodes += outEdges(node).map { it.targetNode }.filter { !usedNodes.contains(it) }
            usedNodes += node
        }
    }

    return result
}

/**
 * Breadth first search for directed unweighted graph. If param [source] is set
 * then search is performed from the given node, no need for more than one source in graph.
 * Time: O(V + E)
 */
fun <N> Graph<N>.bfs(source: N? = null): List<N> where N : Node<N> =
    source?.let { bfs(listOf(it)) } ?: bfs(sources())

private fun <N> Graph<N>.traverse(
    node: N, collectedNodes: MutableList<N>, visitedNodes: MutableSet<N>,
    usedNodes: MutableSet<N>, biDirectionally: Boolean, collectedEdges: MutableSet<Edge<N>>?
) where N : Node<N> {
    if (!usedNodes.contains(node)) {
        visitedNodes += node
        if (biDirectionally) {
            // Predecessors are walked first, so in two-way mode ancestors are collected before the
            // node. visitedNodes stops the walk from re-entering nodes already on this path.
            inEdges(node).map { it.sourceNode }.asSequence()
                .filter { !visitedNodes.contains(it) }
                .forEach { traverse(it, collectedNodes, visitedNodes, usedNodes, true, collectedEdges) }
            collectedEdges?.addAll(inEdges(node))
        }

        // A predecessor's out-edges can reach this node during the walk above and collect it, so
        // it is checked again to avoid a duplicate.
        if (!usedNodes.contains(node)) {
            // Marked before its out-edges are followed, so a directed cycle stops when it comes
            // back here.
            usedNodes += node
            collectedNodes += node
        }

        outEdges(node).map { it.targetNode }.forEach {
            traverse(it, collectedNodes, visitedNodes, usedNodes, biDirectionally, collectedEdges)
        }
        collectedEdges?.addAll(outEdges(node))
    }
}

/**
 * Recursive function to traverse oriented graph starting from the given node
 * with the possibility to apply traverse in the opposite direction as well.
 */
fun <N> Graph<N>.traverse(node: N, biDirectionally: Boolean): List<N> where N : Node<N> {
    val result = arrayListOf<N>()
    traverse(node, result, mutableSetOf(), mutableSetOf(), biDirectionally, null)
    return result
}

/**
 * Depth first search of the tree graph.
 * Time: O(V + E)
 */
fun <N> Graph<N>.dfs(node: N): List<N> where N : Node<N> = traverse(node, false)

/**
 * Depth first search of the tree graph.
 * Time: O(V + E)
 */
fun <N> Graph<N>.dfs(): List<N> where N : Node<N> {
    val sources = sources()
    // Zero sources and several sources both fail here.
    if (sources.size == 1) return traverse(sources.first(), false)
    error("To calculate DFS the graph should have only one source: found ${sources.size}")
}

private fun <N> Graph<N>.subGraphWithNode(
    node: N,
    visitedNodes: MutableSet<N>,
    usedNodes: MutableSet<N>
): Graph<N> where N : Node<N> {
    val collectedNodes = arrayListOf<N>()
    val collectedEdges = mutableSetOf<Edge<N>>()
    traverse(node, collectedNodes, visitedNodes, usedNodes, true, collectedEdges)
    return Graph(collectedNodes.toSet(), collectedEdges, graphConfig)
}

/**
 * Sub graph with the given [node], which contains all connected nodes.
 */
fun <N> Graph<N>.subGraphWithNode(node: N): Graph<N> where N : Node<N> =
    subGraphWithNode(node, mutableSetOf(), mutableSetOf())

/**
 * Topologically sorted list of the nodes in the graph. Vertex B precedes vertex A
 * if there is directed path from vertex B to vertex A.
 * Time: O(V + E)
 */
fun <N> Graph<N>.topologicallySorted(): List<N> where N : Node<N> {
    val inDegree = nodes.associateWith { inEdges(it).size }.toMutableMap()
    val queue = LinkedList<N>()
    val result = arrayListOf<N>()
    sources().forEach { queue.offer(it) }
    while (queue.isNotEmpty()) {
        val current = queue.poll()
        result += current
        outEdges(current).map { it.targetNode }.forEach {
            // A target missing from nodes has no entry and counts as in-degree 1, so it is queued
            // at once. Nodes on a cycle never reach 0 and are left out. Example: A→B, A→C, B→C
            // gives C a degree of 2, so C is queued only after B.
            inDegree[it] = (inDegree[it] ?: 1) - 1
            if (inDegree[it] == 0) queue.offer(it)
        }
    }
    return result
}

/**
 * Topologically sorted list of the nodes in the graph which are connected to the given node without cycles.
 * Vertex B precedes vertex A if there is directed path from vertex B to vertex A.
 * Time: O(V + E)
 */
fun <N> Graph<N>.topologicallySorted(node: N): List<N> where N : Node<N> = subGraphWithNode(node).topologicallySorted()

/**
 * Returns true if graph doesn't have disjoint parts.
 * Time: O(V + E)
 */
fun <N> Graph<N>.isConnected(): Boolean where N : Node<N> =
    nodes.size < 2 || nodes.size == traverse(nodes.first(), true).size

/**
 * Returns a list of disjoint connected sub-graphs.
 * Time: O(V + E)
 */
fun <N> Graph<N>.disjoint(): List<Graph<N>> where N : Node<N> {
    val visitedNodes = hashSetOf<N>()
    val usedNodes = hashSetOf<N>()
    val result = arrayListOf<Graph<N>>()
    (sources() + nodes).asSequence().filter { !usedNodes.contains(it) }.forEach {
        result += subGraphWithNode(it, visitedNodes, usedNodes)
    }

    return result
}

/**
 * The shortest path from starting vertex to the ending vertex.
 * Time: O(V + E)
 */
fun <N> Graph<N>.shortestPath(source: N, target: N): List<N> where N : Node<N> {
    val queue = LinkedList<N>()
    // This map is both the visited set and the back-links. The source's null parent ends the walk
    // back.
    val parentMap = linkedMapOf<N, N?>()
    queue.offer(source)
    parentMap[source] = null

    while (queue.isNotEmpty()) {
        val current = queue.poll()
        if (current == target) {
            val path = arrayListOf<N>()
            var currNode: N? = target
            while (currNode != null) {
                path += currNode
                currNode = parentMap[currNode]
            }

            // The path was built target-first. Breadth-first search gives the fewest edges, and
            // source == target yields a one-node list.
            return path.reversed()
        }

        outEdges(current).map { it.targetNode }.filter { !parentMap.containsKey(it) }.forEach {
            queue.offer(it)
            parentMap[it] = current
        }
    }

    // The target is unreachable.
    return listOf()
}

private fun <N> Graph<N>.leveling(): Map<N, Int> where N : Node<N> {
    val topologicalOrder = topologicallySorted()
    val result = nodes.associateWith { 0 }.toMutableMap()
    // Topological order fixes a node's level before it is pushed to its targets. Example: A→B→C
    // plus A→C gives A 0, B 1, C 2.
    topologicalOrder.forEach { node ->
        val currentLevel = (result[node] ?: 0) + 1
        outEdges(node).map { it.targetNode }.forEach {
            result[it] = maxOf(result[it] ?: 0, currentLevel)
        }
    }

    return result
}

/**
 * Leveling of the graph. Each node gets the level which is maximum among all incoming edges plus one.
 * Alignment flag describes how leveled nodes should be aligned between each other.
 */
fun <N> Graph<N>.leveling(alignment: Alignment = Alignment.Unordered): Map<N, Int> where N : Node<N> {
    val result = leveling().toMutableMap()
    when (alignment) {
        Alignment.Unordered,
        Alignment.AlignTop -> {}
        Alignment.AlignBottom -> {
            // This runs before stretching, so sources align to their targets' unstretched levels.
            maximizeSourcesLevel(result)
            stretchBottom(result)
        }
        Alignment.Distributed -> stretchBottom(result)
        Alignment.Centered -> maximizeSourcesLevel(result)
    }

    // sortedBy is stable and toMap keeps insertion order, so the map iterates by ascending level.
    return if (alignment == Alignment.Unordered) result else result.toList().sortedBy { it.second }.toMap()
}

private fun <N> Graph<N>.maximizeSourcesLevel(result: MutableMap<N, Int>) where N: Node<N> =
    sources().forEach { node ->
        val minLevel = outEdges(node).map { result[it.targetNode] ?: 1 }.minOrNull()
        result[node] = (minLevel ?: 1) - 1
    }

private fun <N> Graph<N>.stretchBottom(result: MutableMap<N, Int>) where N: Node<N> {
    // max() throws on an empty map, so a graph with no nodes fails here.
    val maxOffset = result.map { it.value }.max()
    sinks().forEach { result[it] = maxOffset }
}
