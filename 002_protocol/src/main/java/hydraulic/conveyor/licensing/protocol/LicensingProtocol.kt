/*
 * Builds the shared ProtoBuf format for licensing messages by registering the concrete subclasses
 * that polymorphic UsageDomain and Evidence values resolve to.
 */
package hydraulic.conveyor.licensing.protocol

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import kotlinx.serialization.protobuf.ProtoBuf

val licenseProtobufs = ProtoBuf {
    serializersModule = SerializersModule {
        // A UsageDomain subtype missing here fails to serialize at runtime.
        polymorphic(UsageDomain::class) {
            subclass(ConveyorUsageDomain::class)
        }
        polymorphic(Evidence::class) {
            subclass(ConveyorEvidence::class)
        }
    }
}
