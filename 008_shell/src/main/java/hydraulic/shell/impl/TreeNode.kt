package hydraulic.shell.impl

import hydraulic.shell.Shell
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions

/** Represents a node in the tree. */
class TreeNode(val path: Path) : DefaultNode(path.fileName?.toString() ?: ".")

/**
 * Renders the tree under [root] as text, children sorted by name so the same tree always renders the same (marks and
 * directory hashes fingerprint it), each node annotated by [annotator]. Linked directories are entered only under
 * [Shell.SymlinkFollowing.ALWAYS_FOLLOW].
 */
internal fun Shell.treeImpl(root: Path, annotator: Shell.TreeAnnotator?, color: Boolean): String {
    fun build(path: Path): TreeNode = TreeNode(path).apply {
        annotation = annotator?.annotate(path)
        val enter = path.isDirectory(LinkOption.NOFOLLOW_LINKS) ||
            (symLinkFollowing == Shell.SymlinkFollowing.ALWAYS_FOLLOW && path.isDirectory())
        if (enter) path.listDirectoryEntries().sortedBy { it.fileName.toString() }.forEach { addChild(build(it)) }
    }
    val options = TreeOptions().apply { setEnableDefaultColoring(color) }
    return TextTree.newInstance(options).render(build(root))
}
