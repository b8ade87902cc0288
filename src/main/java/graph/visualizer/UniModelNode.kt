/*
 * Adapts a UniLayer to the visualizer's Node interface by mapping its op to a node type and
 * building display lines from output shapes, dtypes and the properties named in displayProperties.
 * Those info lines, joined into one string, are the primary sort key, and the layer name breaks
 * ties.
 */
package graph.visualizer

import kotlin.comparisons.compareBy

import uni.model.model.uni.layer.UniLayer

class UniModelNode(val uniLayer: UniLayer) : Node<UniModelNode> {
    override val numInPorts: Int = uniLayer.validInputRange.last
    override val numOutPorts: Int = uniLayer.validOutputRange.last

    override fun compareTo(other: UniModelNode) =
        compareBy<UniModelNode>(
            UniModelNode::additionalInfoStr,
            UniModelNode::nodeName
        ).compare(this, other)

    override fun toString() = uniLayer.name

    /**
     * Only three op strings get special types; any other op is drawn as a Layer.
     */
    override fun nodeType() = when (uniLayer.op) {
        "Placeholder" -> GraphVisualizer.NodeType.PlaceHolder
        "Output" -> GraphVisualizer.NodeType.Output
        "Const" -> GraphVisualizer.NodeType.Constant
        else -> GraphVisualizer.NodeType.Layer
    }

    override fun nodeName() = uniLayer.name

    override fun additionalInfo(): List<String> {
        val result = mutableListOf<String>()
        addShapes(result)
        addDisplayProperties(result)

        return result
    }

    internal fun additionalInfoStr() = additionalInfo().toString()

    private fun addOp(result: MutableList<String>) = result.add(uniLayer.op)


    private fun dTypeDisplayName(dType: String) = if (dType == "Dfloat") "Float" else dType

    private fun addDTypes(result: MutableList<String>) {
        // Counts outputs per dtype class name, so two Dfloat instances become "Float * 2" and a
        // single one just "Float".
        uniLayer.outDtypes.groupingBy { it.javaClass.simpleName }
            .eachCount()
            .toList().map{ (l, r) -> dTypeDisplayName(l) to r}
            .map { (dType, count) -> if (count == 1) dType else "$dType * $count" }
            .forEach { result.add(it) }
    }

    private fun addShapes(result: MutableList<String>) {
        uniLayer.outShapes.forEach { result.add("Shape[" + it.elements.joinToString(", ") + "]") }
    }

    private fun addExtAttr(result: MutableList<String>, extAttr: String) {
        // Only entries with exactly one bar become two lines, e.g. "units|64" gives "units:" then
        // "64"; "op" and "outDtypes" add nothing here.
        val tokens = extAttr.split("|")
        if (tokens.size == 2) {
            result.add(tokens[0] + ":")
            result.add(tokens[1])
        }
    }


    private fun addDisplayProperties(result: MutableList<String>) {
        displayProperties.sorted().forEach {
            when (it) {
                "op" -> addOp(result)
                "outDtypes" -> addDTypes(result)
            }
        }
        displayProperties.sorted().forEach { addExtAttr(result, it) }
    }

    /**
     * Used sorted, so insertion order does not matter; because it is mutable and feeds compareTo,
     * changing it can reorder nodes.
     */
    val displayProperties = linkedSetOf<String>()
}
