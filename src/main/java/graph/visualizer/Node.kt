/*
 * Contract for graph nodes: type, name, port counts, info lines, and ordering against T.
 */
package graph.visualizer

interface Node<T : Comparable<T>> : Comparable<T> {

    fun nodeType(): GraphVisualizer.NodeType

    fun nodeName(): String

    val numInPorts: Int

    val numOutPorts: Int

    fun additionalInfo(): List<String>

    override operator fun compareTo(other: T): Int
}
