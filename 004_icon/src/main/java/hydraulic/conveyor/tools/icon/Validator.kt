/*
 * Single-method predicate over T, so it can be written as a lambda.
 */
package hydraulic.conveyor.tools.icon

fun interface Validator<in T> {
    fun isValid(data: T): Boolean
}
