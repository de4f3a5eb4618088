package hydraulic.conveyor.app

import java.nio.ByteBuffer

/**
 * Finds the ASCII [token] in this buffer (searching from index 0 to its limit) and returns a view of the [size] bytes
 * that follow it. Writes into the view go into this buffer; writing past [size] bytes raises
 * [java.nio.BufferOverflowException]. The view is big-endian.
 */
fun ByteBuffer.findTokenSliceInBuffer(token: String, size: Int): ByteBuffer {
    val needle = token.toByteArray(Charsets.US_ASCII)
    // The search uses absolute gets from index 0 and ignores this buffer's position, which it
    // leaves unchanged. It takes the first match. If the token is longer than the limit, the range
    // is empty and this raises an error.
    val at = (0..limit() - needle.size).firstOrNull { i -> needle.indices.all { get(i + it) == needle[it] } }
        ?: error("Token '$token' not found in buffer")
    val start = at + needle.size
    // The check is against the limit, not the capacity.
    check(limit() - start >= size) { "Only ${limit() - start} bytes follow the token, $size needed" }
    // duplicate() leaves this buffer's position and limit alone. The slice starts at 0 over the
    // bytes after the token.
    return duplicate().position(start).limit(start + size).slice()
}
