/*
 * Quotes an argument containing a space; other arguments pass through unchanged.
 */
package hydraulic.shell

internal object ShellLsQuoteArg : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence = if (" " in value) "\"$value\"" else value
}
