package hydraulic.utils.error

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import kotlin.reflect.KClass

/**
 * An error whose message is meant for the user: the app framework prints the message alone, with no stack trace.
 * The message can be replaced on the way up, e.g. to prefix the name of the task that failed.
 */
open class UserError(message: String?, cause: Throwable? = null) : RuntimeException(message, cause) {
    constructor(cause: Throwable) : this(cause.message, cause)

    override var message: String? = message

    companion object {
        @OptIn(ExperimentalContracts::class)
        @JvmStatic
        fun verify(condition: Boolean, message: String) {
            contract { returns() implies condition }
            if (!condition) throw UserError(message)
        }

        @JvmStatic
        fun <T : Any> verifyNotNull(value: T?, message: String): T = value ?: throw UserError(message)

        /** Runs [block], turning an exception of one of [types] into a [UserError] that starts with [message]. */
        fun <T> catch(message: String, vararg types: KClass<out Throwable>, block: () -> T): T = try {
            block()
        } catch (e: Throwable) {
            if (types.any { it.isInstance(e) }) throw UserError("$message: ${e.message}", e) else throw e
        }
    }
}
