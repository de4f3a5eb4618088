/*
 * Holds one parsed redirect: stderr flag, target, append flag, spec.
 */
package hydraulic.shell.impl

internal data class ParsedRedirect(val stdErr: Boolean, val target: String, val append: Boolean, val spec: String)
