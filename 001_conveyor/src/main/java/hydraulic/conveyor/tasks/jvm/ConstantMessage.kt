/*
 * Wraps a fixed string in a lambda that returns it unchanged on every call.
 */
package hydraulic.conveyor.tasks.jvm

internal class ConstantMessage(private val msg: String) : () -> String {
    override fun invoke(): String =
        msg
}
