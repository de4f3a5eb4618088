package hydraulic.utils.grabbag

/** Marks a branch that cannot run; reaching it is a bug, described by [message]. */
fun unreachable(message: String): Nothing = throw IllegalStateException("Unreachable: $message")
