package hydraulic.kotlin.utils.text

/** Joins the elements one per line, each mapped by [map] and preceded by [prefix]. */
fun <T> Iterable<T>.joinToLines(prefix: String = "", map: (T) -> CharSequence = { it.toString() }): String =
    joinToString("\n") { prefix + map(it) }
