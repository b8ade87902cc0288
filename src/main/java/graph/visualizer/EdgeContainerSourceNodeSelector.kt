/*
 * Singleton function object reading an edge container's source node, callable either by indexing
 * or invoking.
 */
package graph.visualizer

internal object EdgeContainerSourceNodeSelector : (GraphVisualizer.EdgeContainer<*>) -> Comparable<*>? {
    operator fun get(receiver: GraphVisualizer.EdgeContainer<*>): Comparable<*>? = receiver.sourceNode

    override fun invoke(receiver: GraphVisualizer.EdgeContainer<*>): Comparable<*>? = get(receiver)
}
