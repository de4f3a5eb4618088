/*
 * Replaces every regex match in the builder with the edit block's result, then overwrites the
 * builder's contents with the new text.
 */
package hydraulic.shell

import kotlin.text.MatchResult
import kotlin.text.Regex

internal class ShellSedEdit(private val regex: Regex, private val editBlock: (MatchResult) -> String) : (StringBuilder) -> Unit {
    override fun invoke(input: StringBuilder) {
        val replaced = input.replace(regex, editBlock)
        input.clear()
        input.append(replaced)
    }
}
