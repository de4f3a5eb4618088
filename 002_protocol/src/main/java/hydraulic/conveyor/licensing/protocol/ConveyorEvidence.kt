/*
 * An Evidence subtype holding a string config map, serialized under the name "E".
 */
package hydraulic.conveyor.licensing.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
@SerialName("E")
data class ConveyorEvidence(@ProtoNumber(1) val config: Map<String, String> = emptyMap()) : Evidence() {
    override fun toString(): String {
        // Sorting by key gives stable text: {b=2, a=1} prints "a = 1" then "b = 2".
        return config.entries.sortedBy { it.key }.joinToString(separator = "\n") { "${it.key} = ${it.value}" }
    }
}
