/*
 * Line predicate that is false only for the exact, untrimmed origin remote header.
 */
package hydraulic.conveyor.app

object NotOriginRemoteHeader : (String) -> Boolean {
    override fun invoke(line: String): Boolean {
        return line != "[remote \"origin\"]"
    }
}
