package hydraulic.kotlin.utils

/** [value] itself, or an [IllegalStateException] if it is blank. */
fun checkNonBlank(value: String): String = value.also { check(it.isNotBlank()) { "Unexpected blank value." } }
