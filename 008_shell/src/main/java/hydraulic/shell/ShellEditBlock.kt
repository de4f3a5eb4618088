package hydraulic.shell

import java.util.function.Consumer

// Adapts a Java consumer to a Kotlin edit block.
internal class ShellEditBlock(private val block: Consumer<StringBuilder>) : (StringBuilder) -> Unit {
    /**
     * The builder is edited in place and nothing is returned.
     */
    override fun invoke(value: StringBuilder) {
        block.accept(value)
    }
}
