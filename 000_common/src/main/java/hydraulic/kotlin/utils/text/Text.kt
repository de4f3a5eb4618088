package hydraulic.kotlin.utils.text

/** Cuts the string to at most [length] characters, ending it with [ellipsis] when it was cut. */
fun String.truncate(length: Int, ellipsis: String): String = if (this.length <= length) this else take(length) + ellipsis

fun String.splitToLineSequence(): Sequence<String> = lineSequence()

fun String.splitToLineList(): List<String> = lines()

/** Wraps the string in double quotes if it is empty or holds whitespace or quotes, escaping inner double quotes. */
fun String.maybeQuote(): String =
    if (isEmpty() || any { it.isWhitespace() || it == '"' || it == '\'' }) "\"" + replace("\"", "\\\"") + "\"" else this

/**
 * Splits [line] at runs of whitespace, keeping text inside `'…'` or `"…"` together and dropping the quotes, so
 * `a "b c" 'd'` gives `a`, `b c`, `d`.
 */
fun splitQuoted(line: String): List<CharSequence> {
    val result = ArrayList<CharSequence>()
    val current = StringBuilder()
    var quote: Char? = null
    var inToken = false
    for (c in line) {
        when {
            // Inside quotes everything is kept, whitespace and the other quote kind included,
            // until the same quote closes.
            quote != null -> if (c == quote) quote = null else current.append(c)
            // A quote starts a token even if nothing follows, so `""` yields an empty string.
            c == '"' || c == '\'' -> { quote = c; inToken = true }
            // Whitespace ends a token, and runs of it produce no empty tokens.
            c.isWhitespace() -> if (inToken) { result += current.toString(); current.clear(); inToken = false }
            else -> { current.append(c); inToken = true }
        }
    }
    // The last token has no whitespace to end it. An unclosed quote keeps what was read.
    if (inToken) result += current.toString()
    return result
}

/** Lower-case hex of the bytes. */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

/** One `• item` line per element. */
fun <T> Iterable<T>.bulletedList(map: (T) -> String = { it.toString() }): String = joinToLines(prefix = "• ", map = map)

/** [items] as [Iterable.bulletedList], called in plain form. */
fun bulletedList(items: Iterable<*>): String = items.bulletedList()
