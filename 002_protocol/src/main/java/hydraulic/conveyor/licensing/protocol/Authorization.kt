/*
 * Describes a protobuf-serializable grant for a usage domain, with its evidence, validity window
 * and optional launch messages; ProtoNumber fixes each field's wire tag.
 */
package hydraulic.conveyor.licensing.protocol

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable @SerialName("A")
class Authorization(
    @ProtoNumber(1) val forDomain: UsageDomain,
    @ProtoNumber(2) val evidence: Evidence,
    @ProtoNumber(3) @Serializable(with = InstantSerializer::class) val issuedAt: Instant,
    @ProtoNumber(4) @Serializable(with = InstantSerializer::class) val expiresAt: Instant,
    @ProtoNumber(5) val everyLaunchMessage: String? = null,
    @ProtoNumber(6) val firstLaunchMessage: String? = null,
    @ProtoNumber(7) val pendingPayment: Boolean = false,
) {
    init {
        // check throws IllegalStateException unless expiry is strictly later, so equal instants
        // fail too.
        check(expiresAt.isAfter(issuedAt))
    }
}
