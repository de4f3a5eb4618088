/*
 * Sealed serializable root for evidence; its subclasses are encoded polymorphically through
 * licenseProtobufs.
 */
package hydraulic.conveyor.licensing.protocol

import kotlinx.serialization.Serializable

@Serializable
sealed class Evidence
