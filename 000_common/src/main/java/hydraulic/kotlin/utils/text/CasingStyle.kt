package hydraulic.kotlin.utils.text

/** Ways of writing a name made of several words. */
enum class CasingStyle(private val pattern: Regex) {
    /** `my-app-name` */
    KEBAB_CASE(Regex("[a-z0-9]+(-[a-z0-9]+)*")),
    /** `myAppName` */
    CAMEL_CASE(Regex("[a-z][a-z0-9]*([A-Z][a-zA-Z0-9]*)*")),
    /** `MyAppName` */
    PASCAL_CASE(Regex("([A-Z][a-zA-Z0-9]*)+")),
    /** `My app name` */
    NATURAL_CASE(Regex("\\S+( \\S+)*"));

    /** True if [value] is written in this style. */
    fun match(value: String): Boolean = pattern.matches(value)
}

/**
 * Splits between a lower-case letter or digit and a capital, and before the last capital of a run
 * that is followed by lower case. `parseHTTPResponse` gives parse, HTTP and Response.
 */
private val camelBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")

/** Splits a name written in [style] into its words; a run of capitals in camel or Pascal case is one word. */
fun String.splitByStyle(style: CasingStyle): List<String> = when (style) {
    // Empty pieces from doubled or leading separators are filtered out below.
    CasingStyle.KEBAB_CASE -> split('-')
    CasingStyle.CAMEL_CASE, CasingStyle.PASCAL_CASE -> split(camelBoundary)
    CasingStyle.NATURAL_CASE -> split(' ')
}.filter { it.isNotEmpty() }

/** Joins words into one name written in [style]. */
fun List<String>.joinWithCasingStyle(style: CasingStyle): String = when (style) {
    CasingStyle.KEBAB_CASE -> joinToString("-") { it.lowercase() }
    // Words after the first keep their remaining letters as given, so `HTTP` stays `HTTP`.
    CasingStyle.CAMEL_CASE -> mapIndexed { i, w -> if (i == 0) w.lowercase() else w.capitalized() }.joinToString("")
    CasingStyle.PASCAL_CASE -> joinToString("") { it.capitalized() }
    CasingStyle.NATURAL_CASE -> mapIndexed { i, w -> if (i == 0) w.capitalized() else w.lowercase() }.joinToString(" ")
}

/**
 * Only the first character changes, so `http` becomes `Http`.
 */
private fun String.capitalized() = replaceFirstChar { it.uppercaseChar() }

/** Rewrites a camel-case name (a Kotlin property name) in [style], e.g. `appSpecificPassword` → `app-specific-password`. */
fun String.toCasingStyle(style: CasingStyle): String = splitByStyle(CasingStyle.CAMEL_CASE).joinWithCasingStyle(style)

/**
 * The JVM name keeps this function's signature from clashing with the extension's in the same file
 * class.
 */
@JvmName("nameToCasingStyle")
fun toCasingStyle(name: String, style: CasingStyle): String = name.toCasingStyle(style)
