package hydraulic.utils.grabbag

/** Marks a branch that cannot run; reaching it is a bug, described by [message]. */
fun unreachable(message: String = "this code should never run"): Nothing = throw IllegalStateException("Unreachable: $message")
