package hydraulic.conveyor.licensing.protocol

import kotlinx.serialization.Serializable

/** Sealed base of the usage domains, serialized polymorphically. */
@Serializable
sealed class UsageDomain
