/*
 * Predicate matching lines that are empty or contain only whitespace.
 */
package hydraulic.conveyor.win

internal object XSDSchemasNamespaceFilter : (String) -> Boolean {
    override fun invoke(line: String) = line.isBlank()
}
