/*
 * Validates a reverse DNS name typed by the user, returning the input unchanged on success or a
 * UserError failure that describes the first rule it breaks.
 */
package hydraulic.conveyor.app

import hydraulic.utils.error.UserError

object ReverseDnsNameValidator : Function1<String, Result<String>> {
    override fun invoke(input: String): Result<String> {
        // Only letters are checked, so digits, dots and dashes pass this check.
        val isAllLowercase = input.all { !it.isLetter() || it.isLowerCase() }
        val invalid = input.filterNot { it.isLetterOrDigit() || it == '.' || it == '-' }
        // Order matters: blank input like "  " gets the blank message, not a complaint about
        // spaces, and "Com.Example" passes the character check but fails the lowercase one.
        return when {
            input.isBlank() -> Result.failure(
                UserError("You must supply a reverse DNS name. See the tutorial for help if you're unsure what to pick.")
            )
            invalid.isNotEmpty() -> Result.failure(
                UserError("You may not use these characters: ${invalid.toSet().joinToString(" ")}")
            )
            !isAllLowercase -> Result.failure(
                UserError("Reverse DNS names must consist only of lower case characters, dots and dashes.")
            )
            else -> Result.success(input)
        }
    }
}
