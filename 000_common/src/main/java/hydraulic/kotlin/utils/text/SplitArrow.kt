package hydraulic.kotlin.utils.text

/**
 * Splits `spec -> dest` into its trimmed sides; text with no arrow gives `(text, null)`. Throws
 * [IllegalArgumentException] for more than one arrow or an empty side.
 */
fun String.splitArrow(): Pair<String, String?> {
    val parts = split("->")
    // `a -> b -> c` splits into three parts and is rejected.
    require(parts.size <= 2) { "More than one -> in: $this" }
    val left = parts[0].trim()
    val right = parts.getOrNull(1)?.trim()
    // An empty side, as in `a ->` or `-> b`, fails. Text with no arrow at all is allowed.
    require(left.isNotEmpty() && right?.isEmpty() != true) { "Both sides of -> must be given in: $this" }
    return left to right
}
