package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.difflib.algorithm.DiffAlgorithmListener
import com.github.fge.filesystem.MoreFiles
import dev.hydraulic.progress.api.ProgressReport
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.shell.impl.treeImpl
import hydraulic.utils.hashing.fingerprint
import java.nio.ByteBuffer
import java.nio.file.Path
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.util.SortedSet
import java.util.concurrent.ConcurrentSkipListSet
import kotlin.io.path.fileAttributeView
import kotlin.io.path.isDirectory
import kotlin.io.path.isHidden
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readLines
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText

class Shell : AutoCloseable, ProgressReport.Trackable {

    private var dir: Path
    private var findOptions: FindOptions
    private var diffOptions: DiffOptions

    enum class MarkType {
        METADATA,
        CONTENT
    }

    class NoSuchMarkException(val name: String, val path: Path) : RuntimeException("No mark with the name '$name' was found on $path")

    private object NothingTreeAnnotator : TreeAnnotator { override fun annotate(path: Path): String? = null }

    fun interface TreeAnnotator {

        fun annotate(path: Path): String?

        infix fun or(other: TreeAnnotator): TreeAnnotator = TreeAnnotator { annotate(it) ?: other.annotate(it) }

    }

    fun annotateWithNothing(): TreeAnnotator = NothingTreeAnnotator

    fun annotateWithPosix(): TreeAnnotator {
        return PosixTreeAnnotator
    }

    fun annotateWithMetadata(): TreeAnnotator = MetadataTreeAnnotator

    fun annotateWithFingerprints(): TreeAnnotator = annotateWithHashes("fingerprint")

    /**
     * Annotates all paths with their hash.
     */
    @JvmOverloads
    fun annotateWithHashes(hashAlgorithm: String = "SHA-256"): TreeAnnotator = HashAnnotator(hashAlgorithm)

    fun combineAnnotators(vararg annotators: TreeAnnotator, separator: String = " "): TreeAnnotator {
        return TreeAnnotator { path -> annotators.map { it.annotate(path) }.joinToString(separator = separator) }
    }

    @JvmOverloads
    fun tree(root: Path = dir, color: Boolean = false, annotator: TreeAnnotator? = null): String {
        return treeImpl(root, annotator, color)
    }

    @JvmOverloads
    fun tree(path: String, color: Boolean = false, annotator: TreeAnnotator? = null): String {
        return tree(path(path), color, annotator)
    }

    /**
     * Marks a file or folder with the given [name]. This writes a checksum of all files/folders under
     * [path] as an xattr named mark.[name].
     */
    fun mark(path: Path, name: String, markType: MarkType) {
        val mark = calculateMark(path, markType)
        log("Marking $path: $name = $mark")
        xattr(path, "mark.$name", mark)
    }

    private fun calculateMark(path: Path, markType: MarkType): String {
        val annotator = when (markType) {
            MarkType.METADATA -> MetadataTreeAnnotator
            MarkType.CONTENT -> HashAnnotator("fingerprint")
        }
        // Directories get no annotation, so only file metadata or content feeds the mark. Entry
        // names still appear in the tree, so added or removed entries change the fingerprint too.
        val tree = tree(path, false) { filePath ->
            if (!filePath.isSymbolicLink() && filePath.isDirectory()) {
                // directories themselves get no annotation, only their contents
                null
            } else {
                annotator.annotate(filePath)
            }
        }
        val fingerprint = tree.fingerprint()
        val type = when (markType) {
            MarkType.METADATA -> 'm'
            MarkType.CONTENT -> 'c'
        }
        val mark = "${type};${fingerprint}"
        return mark
    }

    fun mark(path: String, name: String, markType: MarkType) {
        mark(path(path), name, markType)
    }

    /**
     * Returns true if [path] is marked with [name]
     */
    fun marked(path: Path, name: String): Boolean {
        // Only the attribute's presence is checked, not whether it still matches the tree.
        return xattr(path, "mark.$name") != null
    }

    /**
     * Returns true if [path] is marked with [name]
     */
    fun marked(path: String, name: String): Boolean {
        return marked(path(path), name)
    }

    /**
     * Returns true if [path] has had any of the files under it created, removed or modified.
     */
    fun modifiedSinceMark(path: Path, name: String, update: Boolean): Boolean {
        val key = "mark.$name"
        // Asking about a mark that was never set is an error, not a "modified" result.
        val storedMark = xattr(path, key) ?: throw NoSuchMarkException(name, path)
        // The stored mark has the form "m;<fingerprint>" or "c;<fingerprint>". Its prefix picks
        // which annotator recomputes the mark, so a mark made with one type is always checked with
        // the same type.
        val markType = when (storedMark.split(';')[0]) {
            "m" -> MarkType.METADATA
            "c" -> MarkType.CONTENT
            else -> throw IllegalStateException("Mark xattr wasn't in a recognized format: $storedMark")
        }
        val currentMark = calculateMark(path, markType)
        // Both strings carry the same type prefix, so any difference comes from the fingerprint of
        // the annotated tree.
        val modified = currentMark != storedMark
        // The xattr is only rewritten when the mark changed and the caller asked for it. An
        // unchanged mark is never written again.
        if (modified && update) {
            xattr(path, key, currentMark)
        }
        return modified
    }

    /**
     * Returns true if [path] has had any of the files under it created, removed or modified.
     */
    fun modifiedSinceMark(path: String, name: String, update: Boolean): Boolean {
        return modifiedSinceMark(path(path), name, update)
    }

    @JvmOverloads
    fun find(pattern: String, root: Path = dir, includeHidden: Boolean = findOptions.includeHidden, includeDirectories: Boolean = findOptions.includeDirectories): SortedSet<Path> {
        val start = path(root)
        // A concurrent sorted set lets the walk callback add matches safely. The result comes back
        // ordered by Path's natural ordering.
        val matches = ConcurrentSkipListSet<Path>()
        val globPattern = if (dir.fileSystem.separator == "\\") pattern.replace("/", "\\\\") else pattern
        // Patterns without an explicit "glob:" or "regex:" syntax prefix are treated as globs.
        val matcher = start.fileSystem.getPathMatcher(if (globPattern.startsWith("glob:") || globPattern.startsWith("regex:")) globPattern else "glob:$globPattern")
        parallelWalk(start) { path ->
            // skip paths outside the start directory
            if (!path.toAbsolutePath().startsWith(start)) {
                return@parallelWalk
            }
            if (!includeHidden && path.isHidden()) {
                return@parallelWalk
            }
            // The root itself is never reported, even when it matches.
            if (path == start) {
                return@parallelWalk
            }
            if (matcher.matches(path)) {
                if (includeDirectories || !path.isDirectory()) {
                    matches.add(path)
                }
            }
        }
        return matches
    }

    @JvmOverloads
    fun findAsStringPaths(pattern: String, root: String = "."): List<String> {
        val path = path(root)
        val find = find(pattern, path)
        // Results are relative to the root and use "/" whatever the platform separator.
        return find.map { it.relativeTo(path).toString().replace(path.fileSystem.separator, "/") }
    }

    /**
     * Represents differences in text files as a unified diff
     */
    @JvmOverloads
    fun diff(old: Path, new: Path, contextSize: Int = diffOptions.contextSize): String {
        val oldLines = old.readLines()
        val newLines = new.readLines()
        val patch = DiffUtils.diff(oldLines, newLines)
        val diff = UnifiedDiffUtils.generateUnifiedDiff(old.fileName.toString(), new.fileName.toString(), oldLines, patch, contextSize)
        return diff.joinToLines()
    }

    @JvmOverloads
    fun diff(oldPath: String, newPath: String, contextSize: Int = diffOptions.contextSize): String = diff(path(oldPath), path(newPath), contextSize)

    @JvmOverloads
    fun diff(oldPath: String, newPath: Path, contextSize: Int = diffOptions.contextSize): String = diff(path(oldPath), newPath, contextSize)

    @JvmOverloads
    fun diff(oldPath: Path, newPath: String, contextSize: Int = diffOptions.contextSize): String = diff(oldPath, path(newPath), contextSize)

    @JvmOverloads
    fun diffStrings(old: String, new: String, contextSize: Int = diffOptions.contextSize): String {
        // The explicit null listener selects the String overload that splits the texts into lines
        // itself.
        val patch = DiffUtils.diff(old, new, null as DiffAlgorithmListener?)
        // The unified diff uses the fixed labels "old" and "new" as file names.
        val diff = UnifiedDiffUtils.generateUnifiedDiff("old", "new", old.splitToLineList(), patch, contextSize)
        return diff.joinToLines()
    }

    /**
     * Applies the specified [patchFile] to the [old] file, which may not be the file referenced as the old
     * input to [diff], writing the patched file's contents to [new].
     */
    @JvmOverloads
    fun patch(old: Path, patchFile: Path, new: Path = old) {
        // By default the patched text overwrites the old file. The whole result is computed before
        // anything is written.
        new.writeText(patch(old, patchFile))
    }

    fun patch(old: Path, patchFile: Path): String {
        val patch = UnifiedDiffUtils.parseUnifiedDiff(patchFile.readLines())
        val oldLines = old.readLines()
        // DiffUtils throws if the hunks cannot be applied to these lines, so nothing is written in
        // that case.
        val patched = DiffUtils.patch(oldLines, patch)
        return patched.joinToLines()
    }

    @JvmOverloads
    fun patch(oldPath: String, patchFile: String, newPath: String = oldPath) {
        patch(path(oldPath), path(patchFile), path(newPath))
    }

    /**
     * create a file named [path], creating any intermediate directories if needed
     */
    fun touch(path: Path): Path {
        return touchImpl(path(path))
    }

    /**
     * create a file named [path], creating any intermediate directories if needed
     */
    fun touch(path: String): Path {
        return touchImpl(path(path))
    }

    private fun touchImpl(path: Path): Path {
        // Parent directories are only created when the target does not exist yet.
        if (!exists(path)) {
            mkdir(path.parent)
        }
        // If the file already exists, touch updates its modification time and leaves the content
        // alone.
        return MoreFiles.touch(path)
    }

    fun xattr(path: Path, name: String, value: String?) {
        val path = path(path)
        val fileAttributeView: UserDefinedFileAttributeView = path.fileAttributeView<UserDefinedFileAttributeView>()
        // A null value removes the attribute instead of writing it.
        if (value != null) {
            // The value is stored as UTF-8 bytes.
            val content = ByteBuffer.wrap(value.toByteArray(Charsets.UTF_8))
            log("xattr {} $name=$value", path, name)
            fileAttributeView.write(name, content)
        } else {
            log("xattr {} delete $name", path, name)
            fileAttributeView.delete(name)
        }
    }
}
