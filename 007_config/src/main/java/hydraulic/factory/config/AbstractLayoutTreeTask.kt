package hydraulic.factory.config

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedList
import java.util.concurrent.Callable
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.relativeTo
import kotlin.io.path.toPath
import kotlin.jvm.JvmOverloads
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * A [CachedTreeTask] that copies or extracts imported files and task outputs into its tree.
 */
abstract class AbstractLayoutTreeTask(protected val buildContext: BuildContext, version: Int = 1) :
        CachedTreeTask(buildContext, version) {

    private val imports = LinkedList<Import>()
    private var hasCalculatedImports = false

    /**
     * Whether to treat having zero imports as an error. True by default.
     */
    var zeroImportsAreAnError = true

    /**
     * Computed once, on first use. This forces the imports to be calculated so that every imported
     * task becomes a dependency before the build is scheduled.
     */
    override val taskDependencies: TaskDependencies by lazy {
        maybeCalculateImports()
        val tasks = imports.filterIsInstance<Import.Task>().map { it.task }
        TaskDependencies(tasks + super.taskDependencies)
    }

    /**
     * When an import has no explicit extract count, it is extracted (with [Shell.extract]) if it has one of these
     * extensions.
     *
     * Otherwise, its MIME type decides whether it is extracted.
     */
    private val autoExtractExtensions = setOf(".zip", ".tar", ".tar.gz", ".tar.bz2", ".tar.Z", ".tar.xz")

    /**
     * Implement this to set the [imports] list before [build] is called.
     */
    protected abstract fun calculateImports()

    /**
     * Call [calculateImports] at most once. Lots of methods like [getCacheKey] or [build] may only be called after
     * [calculateImports] has been called, and many tasks need to know if they actually *will* have any imports before
     * running them, so to avoid weird lifecycle problems we just lazily call [calculateImports] at most once, whenever
     * we actually need to inspect or process the imports.
     */
    private fun maybeCalculateImports() {
        // The flag is set only after calculateImports returns, so if it throws, a later call runs
        // it again.
        if (hasCalculatedImports) return
        calculateImports()
        hasCalculatedImports = true
    }

    fun hasImports(): Boolean {
        maybeCalculateImports()
        return imports.isNotEmpty()
    }

    @JvmOverloads
    protected fun importVolatileFile(path: Path, dest: Path = Path.of("."), remapSpec: List<String>? = null,
                                     extractTimes: Int?, optional: Boolean) {
        this.imports.add(Import.VolatileFile(path, dest, remapSpec, extractTimes, optional))
    }

    /**
     * Add a task to be built and copied over into the tree. This will automatically make the task be a dependency of this
     * task.
     * @param callable A lambda that produces the task to be run. It will only be called once.
     * @param dest The path in the tree where the task should be copied to.
     * @param rootPathInTask If the result of the task is a directory, the path within the task directory that should be
     *                       considered the root of the task's output.
     * @param remapSpec Remap specs for the import task.
     * @param extractTimes See [Import.extractTimes].
     * @param optional Whether this is an optional import, so a missing input shouldn't be flagged as an error.
     */
    @JvmOverloads
    protected fun importTask(callable: Callable<SummarizablePathTask>,
                             dest: Path = Path.of("."),
                             remapSpec: List<String>? = null,
                             rootPathInTask: String? = null,
                             extractTimes: Int? = null,
                             optional: Boolean = false) {
        imports.add(Import.Task(callable, dest, remapSpec, rootPathInTask ?: ".", extractTimes, optional))
    }

    override val cacheKey: String get() {
        maybeCalculateImports()
        // The key is one bulleted line per import, each from Import.toString. It covers the
        // source, fingerprint or task summary, extract count, optional flag and remap rules, so
        // changing any of these changes the key.
        val list = imports.safeParallelStream().map { it.toString() }.toList()
        return list.bulletedList()
    }

    /**
     * Handle a missing input file. By default, this issues a warning if the input is optional, and otherwise
     * throws a [UserError].
     */
    open fun handleMissingInput(src: Path, optional: Boolean) {
        // The exception is built only for its closest-match file name, which adds a "Did you mean"
        // hint to the message.
        val mostSimilarFileName = ExtendedNoSuchFileException(src, null).mostSimilarFileName
        val message = "Input doesn't exist or isn't readable: $src" +
                if (mostSimilarFileName != null) "\nDid you mean: $mostSimilarFileName" else ""
        if (optional) {
            PrintUtils.warnOnce(message)
        } else
            throw UserError(message)
    }

    /**
     * Copies or extracts every import into the shell's current directory. Imports that aren't readable are passed
     * to [handleMissingInput].
     */
    override fun build(shell: Shell) {
        // Logging is switched off for the copy and extract calls below; only the debug line per
        // import is logged.
        shell.symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
        shell.loggingLevel = Level.OFF
        var hasAtLeastOneImport = false
        // build relies on hasCalculatedImports already being true, which taskDependencies,
        // getCacheKey or hasImports will have set.
        check(hasCalculatedImports)
        if (zeroImportsAreAnError)
            UserError.verify(imports.isNotEmpty(), "You must have at least one input.")
        imports.forEach {
            val src = it.path
            // An unreadable import is skipped whether or not it is optional, unless
            // handleMissingInput throws. A skipped import doesn't count toward
            // hasAtLeastOneImport.
            if (!src.isReadable()) {
                handleMissingInput(src, it.optional)
                return@forEach
            }
            hasAtLeastOneImport = true

            val destString = it.dest.toString()
            // A relative dest, or one given with a leading backslash, lands under the shell's
            // current directory; the backslash is dropped first. For example, "\\lib" becomes
            // shell.dir()/lib. An absolute dest with no leading backslash is still joined onto
            // shell.dir() through shell.div.
            val dest = if (!it.dest.isAbsolute && (destString.isEmpty() || destString[0] != '\\'))
                shell.div(shell.dir(), it.dest)
            else
                shell.div(shell.dir(), Path.of(destString.drop(1)))

            Logger.debug("Copy/extract input: ${src} -> ${dest.relativeTo(shell.dir())}")

            // Only regular files are considered for extraction; directories are always copied.
            if (src.isRegularFile() && maybeExtractArchive(shell, src, dest, it)) return@forEach

            // The remap spec is set again for every import, so one import's spec never carries
            // over to the next; null clears it.
            shell.copyOptions.remapSpec = remapSpecFromList(it.remapSpec)
            shell.cp(src, dest)
        }
        // This second check catches the case where imports exist but none were readable, for
        // example when all are optional and missing.
        if (zeroImportsAreAnError) {
            UserError.verify(hasAtLeastOneImport, "You must have at least one readable input.")
        }
    }

    private fun remapSpecFromList(lines: List<String>?): RemapSpec? =
            if (lines != null) RemapSpec(lines.joinToString("\n")) else null

    /**
     * What to do with the file copied over the tree.
     */
    private sealed class Import(
            /**
             * Where in the tree the import is placed.
             */
            val dest: Path,
            /**
             * Optional list of remap spec lines for the task's layout.
             */
            val remapSpec: List<String>?,
            /**
             * Whether to attempt extracting a copied archive, and if so, how many times. Null means extracting once
             * if the file has one of [autoExtractExtensions] or an archive MIME type, zero means do not auto-extract
             * at all, and a positive number means unconditionally attempt to extract the file that many times.
             */
            val extractTimes: Int?,
            /**
             * Whether this import is optional (if it does not exist, only a warning is issued instead of an error).
             */
            val optional: Boolean
    ) : Summarizable {
        /**
         * The source, where the imported file comes from.
         */
        abstract val path: Path

        override fun toString(): String {
            val builder = StringBuilder()
            builder.append('[').append(summarize()).append("] ")
            builder.append(path)
            // extractTimes is allowed down to -1, while maybeExtractArchive's check requires at
            // least 1 once it goes past the zero case.
            check((extractTimes ?: 0) >= -1)
            if (extractTimes != null)
                when (extractTimes) {
                    0 -> builder.append(" (never extract)")
                    1 -> builder.append(" (extract once)")
                    2 -> builder.append(" (extract twice)")
                    else -> builder.append(" (extract $extractTimes times)")
                }
            if (optional)
                builder.append(" (optional)")
            if (remapSpec != null) {
                builder.append('\n').append(remapSpec.joinToLines("  Remap rule: "))
            }
            return builder.toString()
        }

        class Task(private val taskLambda: Callable<SummarizablePathTask>, dest: Path,
                   remapSpec: List<String>?, val rootPathInTask: String, extractTimes: Int?,
                   optional: Boolean)
            : Import(dest, remapSpec, extractTimes, optional) {
            /**
             * The lambda runs at most once, when the task is first needed: for dependencies, the
             * cache key or the source path.
             */
            val task by lazy { taskLambda.call() }

            override val path: Path
                get() {
                    val taskResult = task.result
                    // rootPathInTask applies only when the task produced a directory; a file
                    // result is used as it is.
                    return if (taskResult.isDirectory()) {
                        taskResult.resolve(rootPathInTask)
                    } else taskResult
                }

            override fun summarize() =
                    "${task.summarize()} -> $dest"
        }

        class VolatileFile(override val path: Path, dest: Path, remapSpec: List<String>?,
                           extractTimes: Int?, optional: Boolean)
            : Import(dest, remapSpec, extractTimes, optional) {
            /**
             * The fingerprint is computed once per import. A missing file gets a fixed marker, so
             * the cache key can still be built and the absence is reported later, in build.
             */
            private val fingerprint by lazy {
                if (path.notExists()) {
                    "non-existent"
                } else {
                    Shell.at(Path.of(".")).use {
                        it.hash(path, "fingerprint-metadata")
                    }
                }
            }

            override fun summarize() = "$fingerprint -> $dest"
        }
    }

    private fun multiplicative(times: Int) = when (times) {
        1 -> "once"
        2 -> "twice"
        else -> "$times times"
    }

    /**
     * Attempt extracting [src] to [dest].
     * @return whether extraction was performed
     */
    private fun maybeExtractArchive(
            shell: Shell,
            src: Path,
            dest: Path,
            import: Import
    ): Boolean {
        val extractTimes = import.extractTimes
        // Zero disables extraction entirely, even for archive extensions, so the file is copied as
        // is.
        if (extractTimes == 0) return false

        // The MIME type is probed only when no known extension matches. If it can't be determined,
        // it counts as a plain binary and the file isn't extracted.
        val mime by lazy { Files.probeContentType(src) ?: "application/octet-stream" }

        if (extractTimes == null) {
            //Only extract certain file types
            if (!autoExtractExtensions.any { src.name.endsWith(it) }
                    // Fall back to the detected MIME type
                    && mime != "application/x-tar" && mime != "application/zip") {
                return false
            }
        }

        // dest is created as a directory, because the archive's contents are unpacked into it
        // rather than replacing it.
        shell.mkdir(dest)

        val times = extractTimes ?: 1

        check(times >= 1)

        var finalSrc = src
        // Intermediate archives are unpacked in a temporary directory so that only the final
        // archive's contents reach dest. Each of the first times - 1 rounds must leave exactly one
        // regular file, which becomes the next source. With times = 3, two nested unpacks happen
        // here and the third goes to dest.
        shell.cd(shell.mktmp()) {
            repeat(times - 1) { iteration ->
                shell.extract(finalSrc, shell.dir())
                // An archive unpacked in an earlier round is removed, so the listing holds only what this round unpacked.
                if (finalSrc != src) shell.rm(finalSrc)
                val list = shell.ls()
                finalSrc = list.singleOrNull() ?: throw UserError(
                        """
                            Input archive '${finalSrc.fileName}' was requested to be extracted ${multiplicative(times)} but didn't contain a single embedded archive.
                            Please note that remap specs only apply to the final extracted archive.
                             
                            Found inside: ${list.joinToString()}
                        """.trimIndent())
                if (!finalSrc.isRegularFile()) {
                    throw UserError("Input archive '${src.fileName}' was requested to be extracted " +
                            "${multiplicative(times)} but after ${iteration + 1} iterations the single output " +
                            "'${finalSrc.fileName}' is not an archive.")
                }
            }
            // Skipping a single root and applying the remap spec are set only for the final
            // extract, so remap rules apply to the innermost archive alone, as the error text
            // above says.
            shell.extractOptions.skipSingleRoot = true
            shell.extractOptions.remapSpec = remapSpecFromList(import.remapSpec)
            finalSrc.verifyIsExistingFile()
            shell.extract(finalSrc, dest)
        }
        return true
    }

    protected fun importFromInputDefinitions(inputs: List<InputDefinition>) {
        val mInputs = inputs.toMutableList()
        mInputs.listIterator().let {
            while (it.hasNext()) {
                val spec = it.next()
                // Specs containing ':', '*', '?' or '{' are never resolved as task paths. They
                // fall through to the URL expansion below, which handles globs and schemes.
                if (spec.originalSpec.any { char -> char == ':' || char == '*' || char == '?' || char == '{' })
                    continue
                val result = buildContext.resolvePath(this, spec.originalSpec)
                val task = result.task
                if (task != null) {
                    // Then assert it's a path task
                    UserError.verify(
                            task is SummarizablePathTask,
                            "The input path ${result.result} points at a task that isn't a" +
                                    " SummarizablePathTask (${task::class.java.name})."
                    )

                    importTask(
                            { task as SummarizablePathTask },
                            Path.of(spec.to),
                            spec.remapSpec,
                            checkNotNull(result.pathInTask),
                            spec.extractTimes,
                            spec.optional,
                    )

                    // Make sure we don't later import this spec again as a URL import
                    it.remove()
                }
            }
        }

        // Each remaining definition may expand into several URLs; each is paired with the
        // definition that supplies its destination, remap spec, headers and flags.
        val uris = mInputs.flatMap { d ->
            d.expandToURLs(buildContext.originDirectory).map { u ->
                // For a glob over local files, place each match under the destination by its file name.
                if (d.originalSpec.contains("*")
                        && u.scheme == "file"
                        && d.to.isNotBlank())
                    u to d.copy(to = "${d.to}/${u.toPath().name}")
                else
                    u to d
            }
        }

        uris.forEach { (u, d) ->
            importURL(u, d.to, d.remapSpec, emptyList(), false, d.extractTimes, d.httpHeaders, d.optional)
        }
    }

    protected open fun importURL(url: URI, dest: String = ".", remapSpec: List<String>? = null,
                                 mirrors: List<URI> = emptyList(), tryInOrder: Boolean = false,
                                 extractTimes: Int? = null,
                                 httpHeaders: Map<String, String> = emptyMap(),
                                 optional: Boolean) {
        // File URLs are resolved against the origin directory and imported as volatile files,
        // fingerprinted from the disk. Supported network schemes become download tasks, which are
        // then build dependencies. Any other scheme is a user error.
        when (url.scheme) {
            "file" -> importVolatileFile(buildContext.originDirectory.resolve(url.toPath().toString()),
                    Path.of(dest), remapSpec, extractTimes, optional)
            in DownloadTask.supportedProtocols -> {
                val task = DownloadTask(buildContext, url, mirrors, tryInOrder, httpHeaders)
                importTask({ task }, Path.of(dest), remapSpec, extractTimes = extractTimes, optional = optional)
            }
            else -> throw UserError("Unsupported URL protocol `${url.scheme}`")
        }
    }
}
