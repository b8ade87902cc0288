// Stand-in for the uni model library (outside code that no registry serves): a layer of a graph,
// written from this project's callers. It reads and writes only its own protobuf layout.
package uni.model.model.uni.layer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A layer: [op] names its kind ("Placeholder", "Const", "Output", or another op), the ranges give how many
 * inputs and outputs it takes (their last value is its number of ports), and each output has a type and a shape.
 */
@Serializable
class UniLayer(
    val name: String,
    val op: String,
    @Serializable(with = IntRangeSerializer::class) val validInputRange: IntRange,
    @Serializable(with = IntRangeSerializer::class) val validOutputRange: IntRange,
    val outDtypes: List<DType> = emptyList(),
    val outShapes: List<UniShape> = emptyList(),
)

@Serializable
class UniShape(val elements: List<Long> = emptyList())

/** The type of a layer's output; its class name says which. */
@Serializable
sealed class DType

@Serializable
object Dfloat : DType()

@Serializable
object Dint : DType()

internal object IntRangeSerializer : KSerializer<IntRange> {
    @Serializable
    private class Bounds(val first: Int, val last: Int)

    override val descriptor = Bounds.serializer().descriptor

    override fun serialize(encoder: Encoder, value: IntRange) =
        encoder.encodeSerializableValue(Bounds.serializer(), Bounds(value.first, value.last))

    override fun deserialize(decoder: Decoder): IntRange =
        decoder.decodeSerializableValue(Bounds.serializer()).let { it.first..it.last }
}
