/*
 * Carries a usage domain, the evidence offered for it and the request time as a
 * protobuf-serializable message, with requestedAt encoded through InstantSerializer.
 */
package hydraulic.conveyor.licensing.protocol

import java.time.Instant

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
class AuthorizationRequest(
    @ProtoNumber(1) val usageDomain: UsageDomain,
    @ProtoNumber(2) val evidence: Evidence,
    @Serializable(with = InstantSerializer::class)
    @ProtoNumber(3) val requestedAt: Instant
)
