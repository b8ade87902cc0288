// Stand-in for the uni model library (outside code that no registry serves): a model, its graphs and edges,
// written from this project's callers. It reads and writes only its own protobuf layout.
package uni.model.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import uni.model.model.uni.layer.UniLayer

@Serializable
class UniModel(val uniGraphs: List<UniGraph> = emptyList())

/** A graph: its layers, and the edges between their ports. */
@Serializable(with = UniGraphSerializer::class)
class UniGraph(val layerNode: List<UniLayer>, val uniEdges: List<UniEdge> = emptyList())

/** An edge from port [fromIndex] of layer [from] to port [toIndex] of layer [to], both layers of the same graph. */
class UniEdge(val from: UniLayer, val to: UniLayer, val fromIndex: Int = 0, val toIndex: Int = 0)

/** Edges are stored by the indices of their layers, so that after loading they point at the graph's own layers. */
internal object UniGraphSerializer : KSerializer<UniGraph> {
    @Serializable
    private class StoredEdge(val from: Int, val to: Int, val fromIndex: Int = 0, val toIndex: Int = 0)

    @Serializable
    private class StoredGraph(val layers: List<UniLayer> = emptyList(), val edges: List<StoredEdge> = emptyList())

    override val descriptor = StoredGraph.serializer().descriptor

    override fun serialize(encoder: Encoder, value: UniGraph) {
        val edges = value.uniEdges.map {
            StoredEdge(value.layerNode.indexOf(it.from), value.layerNode.indexOf(it.to), it.fromIndex, it.toIndex)
        }
        encoder.encodeSerializableValue(StoredGraph.serializer(), StoredGraph(value.layerNode, edges))
    }

    override fun deserialize(decoder: Decoder): UniGraph {
        val stored = decoder.decodeSerializableValue(StoredGraph.serializer())
        val edges = stored.edges.map { UniEdge(stored.layers[it.from], stored.layers[it.to], it.fromIndex, it.toIndex) }
        return UniGraph(stored.layers, edges)
    }
}
