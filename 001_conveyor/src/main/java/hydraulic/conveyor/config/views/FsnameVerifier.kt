/*
 * Checks a value against CasingStyle.KEBAB_CASE and passes the result to UserError.verify, with a
 * message that names app.fsname and quotes the value.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.utils.error.UserError

internal object FsnameVerifier : (String) -> Unit {
    override fun invoke(value: String) = UserError.verify(
        CasingStyle.KEBAB_CASE.match(value),
        "app.fsname must be in \"kebab-case\" style (actual value: \"$value\")"
    )
}
