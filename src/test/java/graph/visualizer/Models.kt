/*
 * Builds the UniGraph models that the tests draw and query. layer makes a layer with fixed port
 * counts and one shape, [1, 8]. graph joins layers with edges parsed from strings, and sample and
 * branches are the two shared models. build turns a UniGraph into a Graph through GraphBuilder,
 * and write stores a model in a file as protobuf bytes for main to load.
 */
package graph.visualizer

import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import uni.model.model.UniEdge
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.uni.layer.DType
import uni.model.model.uni.layer.Dfloat
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniShape

/** Models for the tests, written through the uni model stand-in's own classes. */
object Models {
    /**
     * inputs..inputs is a one-value range, so the layer has exactly that many ports. Every layer
     * gets the single shape [1, 8].
     */
    fun layer(name: String, op: String, inputs: Int = 1, outputs: Int = 1, dtypes: List<DType> = listOf(Dfloat)) =
        UniLayer(name, op, inputs..inputs, outputs..outputs, dtypes, listOf(UniShape(listOf(1, 8))))

    /** A graph of [layers] with the edges "from:port->to:port" (ports default to 0). */
    fun graph(layers: List<UniLayer>, vararg edges: String): UniGraph {
        // associateBy keeps the last layer with a given name, and getValue throws for a name that
        // is not among the layers.
        val byName = layers.associateBy { it.name }
        return UniGraph(layers, edges.map { edge ->
            val (from, to) = edge.split("->").map { it.split(":") }
            UniEdge(byName.getValue(from[0]), byName.getValue(to[0]), from.getOrNull(1)?.toInt() ?: 0, to.getOrNull(1)?.toInt() ?: 0)
        })
    }

    /** input → conv (fed by the Const weights) → relu and sigmoid → add → output: the model of stubs/sample.um.pb. */
    fun sample() = graph(
        listOf(
            layer("input", "Placeholder", inputs = 0), layer("weights", "Const", inputs = 0),
            layer("conv", "Conv2D", inputs = 2), layer("relu", "Relu"), layer("sigmoid", "Sigmoid"),
            layer("add", "Add", inputs = 2), layer("output", "Output", outputs = 0, dtypes = emptyList())
        ),
        "input->conv", "weights->conv:1", "conv->relu", "conv->sigmoid", "relu->add", "sigmoid->add:1", "add->output"
    )

    /** input → relu1..relu4 → concat → output: a level of four nodes. */
    fun branches() = graph(
        listOf(layer("input", "Placeholder", inputs = 0, outputs = 4)) + (1..4).map { layer("relu$it", "Relu") } +
            listOf(layer("concat", "Concat", inputs = 4), layer("output", "Output", outputs = 0)),
        *(1..4).flatMap { listOf("input:${it - 1}->relu$it", "relu$it->concat:${it - 1}") }.toTypedArray(), "concat->output"
    )

    /**
     * The cast is unchecked. It only fixes the node type that the tests' helpers expect.
     */
    @Suppress("UNCHECKED_CAST")
    fun build(graph: UniGraph, config: GraphConfig = GraphConfig.default) =
        GraphBuilder.fromUniGraph(graph, config).toGraph() as Graph<UniModelNode>

    /**
     * single throws when no node, or more than one node, has the name.
     */
    fun Graph<UniModelNode>.node(name: String) = nodes.single { it.nodeName() == name }

    /**
     * Keeps the collection's iteration order, so the tests' expected lists also pin that order.
     */
    fun names(nodes: Collection<UniModelNode>) = nodes.map { it.nodeName() }

    @OptIn(ExperimentalSerializationApi::class)
    fun write(graph: UniGraph, file: File): String {
        // The graph is wrapped in a one-graph UniModel and encoded as protobuf, the form the
        // program loads.
        file.writeBytes(ProtoBuf.encodeToByteArray(UniModel(listOf(graph))))
        return file.path
    }
}
