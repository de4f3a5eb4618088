/*
 * A user error reporting that no task has the given name.
 */
package hydraulic.factory.builds

import hydraulic.utils.error.UserError

class UnknownTaskException(val name: String) : UserError("There is no task called '$name'.")
