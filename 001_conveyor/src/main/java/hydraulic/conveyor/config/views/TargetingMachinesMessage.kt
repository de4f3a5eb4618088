/*
 * Builds a message on demand that lists the target machines in the sorted set's order, separated
 * by commas.
 */
package hydraulic.conveyor.config.views

import dev.hydraulic.types.machines.Machine
import java.util.SortedSet

internal class TargetingMachinesMessage(private val machines: SortedSet<Machine>): () -> String {
    override fun invoke(): String {
        return "Targeting machines: ${machines.joinToString()}"
    }
}
