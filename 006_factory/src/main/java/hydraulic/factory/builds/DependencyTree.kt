/*
 * Renders the scheduler's task graph as a Unicode text tree and counts its unique and unavailable
 * tasks. Both draw and size first copy unavailability in the scheduler, then convert the graph
 * into ASCIITreeNode objects. Two breadth-first passes follow: the first prunes unavailable tasks,
 * and the second collapses repeated tasks so that each keeps its subtree only at its first
 * breadth-first occurrence.
 */
package hydraulic.factory.builds

import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.PrintUtils
import hydraulic.factory.tasks.BuildTask
import java.io.PrintStream
import java.util.IdentityHashMap
import java.util.LinkedList
import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions
import org.barfuin.texttree.api.style.TreeStyles
import org.jetbrains.annotations.VisibleForTesting

class DependencyTree(private val scheduler: BuildSystemScheduler): PrettyPrintable {

    @VisibleForTesting
    fun draw(ansiColors: Boolean): String {
        scheduler.copyUnavailability()
        // The Size returned here supplies the unique-task count appended below the rendered tree.
        val (data, count) = dependencyTreeToANSITree(ansiColors)
        return    TextTree.newInstance(TreeOptions().apply {
            setStyle(TreeStyles.UNICODE_ROUNDED)
        })
            .render(
                data
            ) + System.lineSeparator() + count.taskNodes + " unique tasks."
    }

    override fun print(terminal: Terminal, stream: PrintStream) {
        stream.print(draw(PrintUtils.getFancy(terminal)))
    }

    override fun toString(): String {
        return draw(false)
    }

    val size: Size get() {
        // As in draw, unavailability is copied first so the counts read current values.
        scheduler.copyUnavailability()
        return dependencyTreeToANSITree(false).second
    }

    data class Size(val taskNodes: Int, val numUnavailable: Int)

    private fun dependencyTreeToANSITree(fancy: Boolean): Pair<DefaultNode, Size> {
        // Breadth-first walk over the converted tree nodes.
        fun TaskGraph.Node<ASCIITreeNode>.iterate(function: (ASCIITreeNode) -> Unit) {
            LinkedList<ASCIITreeNode>().apply {
                add(content)
                while (isNotEmpty()) {
                    val nextNode = pop()
                    function(nextNode)
                    addAll(nextNode.children as List<ASCIITreeNode>)
                }
            }
        }

        val data = scheduler.taskGraph
            .map { taskNode, childs ->
                ASCIITreeNode(
                    fancy = fancy,
                    text = taskNode.content.task.taskDisplayName,
                    taskNode = taskNode
                ).also {
                    // Children are ordered by ascending numberOfNodes, which also sets the
                    // breadth-first order of the later passes.
                    it.children = childs.sortedBy { it.taskNode.numberOfNodes }
                }
            }

        var numUnavailable = 0
        /**
         * Keyed by identity, so a task reached along several paths is counted once as unavailable.
         */
        val visitedUnavailable = IdentityHashMap<BuildTask, Unit>()
        data.iterate {
            if (it.unavailability != null) {
                it.text =
                    "${it.taskNode.content.task.taskDisplayName}  [${it.unavailability?.reason}]"
                it.dim("\u2718 ")
                // Dropping the children means tasks found only under an unavailable node are never
                // visited in the second pass, so they are left out of the unique-task count.
                it.children = emptyList()
                if (it.taskNode.content.task !in visitedUnavailable) {
                    visitedUnavailable[it.taskNode.content.task] = Unit
                    numUnavailable++
                }
            }
        }

        visitedUnavailable.clear()

        val visited = linkedMapOf<BuildTask, ASCIITreeNode>()
        data.iterate {
            val task = it.taskNode.content.task
            // A task seen before is shown as a dimmed back-reference with no extra label or
            // children; its first, shallowest occurrence keeps the full subtree.
            if (visited[task] != null) {
                it.extraLabel = ""
                it.dim("\u2196\ufe0e ")
                it.children = emptyList()
            } else {
                visited[task] = it
            }
        }

        /**
         * visited.size is the number of distinct tasks still reachable after pruning.
         */
        return data.content to Size(visited.size, numUnavailable)
    }
}
