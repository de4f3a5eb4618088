/*
 * Expands a brace pattern recursively: it finds the first brace group, splits it at commas one
 * level deep, expands each alternative and the text after the group, and joins every pair behind
 * the text before.
 */
package hydraulic.kotlin.utils.text

/**
 * Expands shell-style brace alternatives, nested and with empty alternatives allowed:
 * `a{,.b{1,2}}` → `[a, a.b1, a.b2]`.
 */
fun braceExpand(pattern: String): List<String> {
    val open = pattern.indexOf('{')
    if (open < 0) return listOf(pattern)
    var depth = 0
    val commas = mutableListOf<Int>()
    var close = -1
    for (i in open until pattern.length) {
        when (pattern[i]) {
            '{' -> depth++
            '}' -> if (--depth == 0) { close = i; break }
            ',' -> if (depth == 1) commas += i
        }
    }
    require(close >= 0) { "Unbalanced braces in: $pattern" }
    // In `a{,.b{1,2}}` these bounds are 1, 2 and 10, giving the alternatives `` and `.b{1,2}`.
    val bounds = listOf(open) + commas + close
    val prefix = pattern.substring(0, open)
    val suffixes = braceExpand(pattern.substring(close + 1))
    return bounds.zipWithNext { a, b -> pattern.substring(a + 1, b) }
        .flatMap { braceExpand(it) }
        .flatMap { alt -> suffixes.map { prefix + alt + it } }
}
