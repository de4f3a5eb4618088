package hydraulic.factory.builds

import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.color.NodeColor

/** A line of the dependency tree for one occurrence of a task; [extraLabel] (the task's CLI name) follows the text. */
internal class ASCIITreeNode(
    private val fancy: Boolean,
    text: String,
    val taskNode: TaskGraph.Node<BuildSystemScheduler.BuildNode>,
) : DefaultNode(text) {
    // DefaultNode's getter is non-null and its setter nullable, so Kotlin doesn't see a var.
    @get:JvmName("childNodes")
    @set:JvmName("setChildNodes")
    var children: List<DefaultNode>
        get() = getChildren()
        set(value) = setChildren(value)

    /**
     * The unavailability of the task this node draws, or null if it can be built.
     */
    val unavailability get() = taskNode.content.unavailability

    var extraLabel: String = taskNode.content.task.cliName

    /**
     * A node with text "root" and label "step" reads "root (step)"; an empty label adds nothing.
     */
    override fun getText(): String = super.getText() + if (extraLabel.isEmpty()) "" else " ($extraLabel)"

    /** Puts [prefix] before the text, greyed out on a fancy terminal. */
    fun dim(prefix: String) {
        // Uses the bare text so the label is not baked in and then appended a second time.
        setText(prefix + super.getText())
        if (fancy) color = NodeColor.DarkGray
    }
}
