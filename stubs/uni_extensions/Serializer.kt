// Stand-in for the uni model library (outside code that no registry serves): loads a model from a `.um.pb` file,
// written from this project's callers. It reads only the stand-in's own protobuf layout, not the real converter's files.
package uni_extensions

import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import uni.model.model.UniModel

object Serializer {
    @OptIn(ExperimentalSerializationApi::class)
    fun load(path: String): UniModel = ProtoBuf.decodeFromByteArray<UniModel>(File(path).readBytes())
}
