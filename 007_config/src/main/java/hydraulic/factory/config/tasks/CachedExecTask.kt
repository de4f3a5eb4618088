/*
 * Combines a cached tree task with an exec task: BuildTask members go to the wrapped exec task,
 * while this class supplies the cache key and the replay of cached output. The key is built once
 * from config-listed key entries, with fingerprints for entries that name existing paths, followed
 * by the exec task's command summary. On a cache hit, the saved stdout and stderr files are
 * printed back to the console.
 */
package hydraulic.factory.config.tasks

import hydraulic.config.optOr
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.readText

/**
 * This is a combination of a cached task and an exec task.
 */
internal class CachedExecTask private constructor(private val delegate: ConfigDefinedTask, val execTask: ExecTask) :
    CachedTreeTask(delegate.buildContext), BuildTask by execTask {

    init {
        execTask.changeWorkingDirectory = false
    }

    /**
     * The "stdout" and "stderr" names passed here are the same file names that loadFrom looks for
     * in a cache entry.
     */
    internal constructor(delegate: ConfigDefinedTask) : this(delegate, ExecTask(delegate, "stdout", "stderr"))

    /**
     * With no key configured the list is ["auto"], so by default the key fingerprints the existing
     * files named in the exec arguments.
     */
    val key by delegate.config.optOr<List<String>>(listOf("auto"), preread = true)

    override val cacheKey: String by lazy {
        val filename = delegate.config.origin().filename()
        // The shell is rooted at the config file's directory, or at the build's origin directory
        // when the config has no file, so relative key entries resolve from there.
        Shell.at(filename?.let { Paths.get(it).parent } ?: delegate.buildContext.originDirectory).use { shell ->
            buildString {
                // An empty key list skips this section, leaving only the command summary in the
                // key.
                if (key.isNotEmpty()) {
                    appendLine()
                    appendLine("## Config-derived cache key")
                    appendLine()
                    // Entries naming an existing path get its fingerprint appended; on any failure the entry is kept as-is.
                    key.flatMap { it.splitToLineList() }.filter { it.isNotBlank() }
                        .flatMap {
                            // Each entry is split into lines first, so a value of "auto\nsrc"
                            // yields "auto" (expanded to absolute file paths) and "src" (kept as
                            // written).
                            if (it == "auto") execTask.getExistingFilesInArguments().map { it.toAbsolutePath().toString() } else listOf(it)
                        }.safeParallelStream().map { element -> runCatching { shell.path(element).let { path -> if (shell.exists(path)) "$element [${shell.hash(path, "fingerprint-metadata")}]" else element } }.getOrNull() ?: element }.toList().forEach { appendLine(it) }
                    appendLine()
                }
                appendLine("## Commands")
                appendLine()
                // Appending the command summary means any change to the commands gives a different
                // key.
                append(execTask.summarize())
            }
        }
    }

    /**
     * Cached output files that are absent are skipped, and the cache entry path is returned
     * unchanged.
     */
    override fun loadFrom(cacheEntry: Path): Path {
        cacheEntry.resolve("stdout").let { if (Files.exists(it)) println(it.readText()) }
        cacheEntry.resolve("stderr").let { if (Files.exists(it)) System.err.println(it.readText()) }
        return cacheEntry
    }

    override fun toString(): String = delegate.toString()
}
