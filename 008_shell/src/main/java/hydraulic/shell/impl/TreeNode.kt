package hydraulic.shell.impl

import java.nio.file.Path

import org.barfuin.texttree.api.DefaultNode

/** Represents a node in the tree. */
class TreeNode(val path: Path) : DefaultNode(path.fileName?.toString() ?: ".")
