/*
 * Singleton function object reading an edge container's target node, callable either by indexing
 * or invoking.
 */
package graph.visualizer

internal object EdgeContainerTargetNodeSelector : (GraphVisualizer.EdgeContainer<*>) -> Comparable<*>? {
    operator fun get(receiver: GraphVisualizer.EdgeContainer<*>): Comparable<*>? = receiver.targetNode

    override fun invoke(receiver: GraphVisualizer.EdgeContainer<*>): Comparable<*>? = get(receiver)
}
