/*
 * Singleton function object reading an edge container's source port, usable by indexing or by
 * invoking.
 */
package graph.visualizer

internal object EdgeContainerSourcePortSelector : (GraphVisualizer.EdgeContainer<*>) -> Comparable<*>? {
    operator fun get(receiver: GraphVisualizer.EdgeContainer<*>): Comparable<*>? = receiver.sourcePort

    override fun invoke(receiver: GraphVisualizer.EdgeContainer<*>): Comparable<*>? = get(receiver)
}
