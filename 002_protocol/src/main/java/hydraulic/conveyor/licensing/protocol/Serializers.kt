package hydraulic.conveyor.licensing.protocol

import java.net.URI
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Encodes an [Instant] as its epoch milliseconds; this fixes the wire format that clients and the licence server share. */
object InstantSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.LONG)
    /**
     * Sub-millisecond precision is dropped, so a round trip gives back an equal Instant only when
     * it has none. toEpochMilli throws ArithmeticException for instants too far out to fit a long
     * of milliseconds.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.toEpochMilli())
    override fun deserialize(decoder: Decoder): Instant = Instant.ofEpochMilli(decoder.decodeLong())
}

/** Encodes a [URI] as its string form. */
object URISerializer : KSerializer<URI> {
    override val descriptor = PrimitiveSerialDescriptor("URI", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())
    /**
     * A string that isn't a valid URI throws URISyntaxException here.
     */
    override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}
