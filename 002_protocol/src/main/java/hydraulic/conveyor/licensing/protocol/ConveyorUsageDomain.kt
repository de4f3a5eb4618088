/*
 * Data class with a protobuf encoding that pairs a site URL with a Conveyor version, as the
 * UsageDomain subtype tagged "d".
 */
package hydraulic.conveyor.licensing.protocol

import java.net.URI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
@SerialName("d")
data class ConveyorUsageDomain(
    @Serializable(with = URISerializer::class)
    @ProtoNumber(1)
    val siteURL: URI,
    @ProtoNumber(2)
    val conveyorVersion: String,
) : UsageDomain() {
    init {
        // Rejects a URL whose text is blank; check throws IllegalStateException, so construction
        // fails.
        check(siteURL.toString().isNotBlank())
    }

    override fun toString() = "$siteURL with v$conveyorVersion"
}
