package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.IdentityHashMap

/**
 * The dependency graph of [rootTask], read from each task's [BuildTask.taskDependencies]. A task reached by several
 * paths is asked for its dependencies once, but appears once per path when walked or mapped.
 */
class TaskGraph(rootTask: BuildTask) {
    /**
     * Keyed by identity, so two distinct tasks that are equal still get separate nodes.
     */
    private val nodes = IdentityHashMap<BuildTask, Node<BuildTask>>()

    val root: Node<BuildTask> = nodeFor(rootTask)

    /**
     * The graph must be acyclic: a node is stored only after its dependencies are built, so a
     * cycle would recurse without end.
     */
    private fun nodeFor(task: BuildTask): Node<BuildTask> =
        nodes[task] ?: Node(task, task.taskDependencies.map(::nodeFor)).also { nodes[task] = it }

    /**
     * A shared task's node appears under every parent that depends on it.
     */
    class Node<T>(val content: T, val dependencies: List<Node<T>>) {
        /** The size of the subtree under and including this node, counting every path. */
        val numberOfNodes: Int by lazy { 1 + dependencies.sumOf { it.numberOfNodes } }

        /** Visits this node, then the subtrees of its dependencies, depth first. */
        fun forEach(action: (Node<T>) -> Unit) {
            action(this)
            dependencies.forEach { it.forEach(action) }
        }

        /** Maps the tree bottom up: [transform] gets each node and the mapped contents of its dependencies. */
        fun <R> map(transform: (node: Node<T>, mappedChildren: List<R>) -> R): Node<R> {
            // Children are mapped first, once per path, so a shared node's transform runs once for
            // each path to it.
            val children = dependencies.map { it.map(transform) }
            return Node(transform(this, children.map { it.content }), children)
        }
    }
}
