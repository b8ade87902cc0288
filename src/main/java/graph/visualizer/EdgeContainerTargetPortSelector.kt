/*
 * Singleton function object reading an edge container's target port, usable by indexing or by
 * invoking.
 */
package graph.visualizer

internal object EdgeContainerTargetPortSelector : (GraphVisualizer.EdgeContainer<*>) -> Comparable<*>? {
    operator fun get(receiver: GraphVisualizer.EdgeContainer<*>): Comparable<*>? = receiver.targetPort

    override fun invoke(receiver: GraphVisualizer.EdgeContainer<*>): Comparable<*>? = get(receiver)
}
