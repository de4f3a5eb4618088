/*
 * Resolves build paths against an origin directory and the tasks registered by name, and exposes
 * the disk cache and task lookup. resolvePath first picks a base directory, then normalizes the
 * path and searches its leading segments for a task. It returns the resolved path, any matched
 * task and the remainder of the path inside that task.
 */
package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path

@Suppress("TooManyFunctions")
interface BuildContext {
    val cache: DiskCache
    fun taskByNameOrNull(name: String): BuildTask?

    fun taskByName(name: String) = taskByNameOrNull(name) ?: throw UnknownTaskException(name)

    val originDirectory: Path

    fun resolvePath(originTask: BuildTask?, path: String): ResolutionResult {
        val originDir = originDirectory
        // Paths with the ORIGIN/ prefix resolve from the origin directory; other paths resolve
        // from the origin task's cliName directory, falling back to the origin directory when
        // there is no origin task or it has no cliName.
        val dir = originDir.resolve(when {
            path.startsWith(configOriginPathPrefixToken) -> {
                "."
            }
            originTask != null -> {
                originTask.cliName ?: "."
            }
            else -> {
                "."
            }
        })
        val resolvedPath = dir.resolve(path.removePrefix(configOriginPathPrefixToken))
            .normalize()


        // Paths that normalize to somewhere outside the origin directory, for instance through ..,
        // never name a task.
        if (!resolvedPath.startsWith(originDir)) {
            return ResolutionResult(resolvedPath, null, null)
        }

        val relativePath = originDir.relativize(resolvedPath)
        if (relativePath.nameCount == 0) {
            return ResolutionResult(originDir, null, null)
        }
        check(!relativePath.isAbsolute)

        // Find the shortest leading sub-path that names a task.
        var task: BuildTask? = null
        var subPathTaskIndex = -1
        val subPath = StringBuilder()
        for ((index, segment) in relativePath.withIndex()) {
            if (subPath.isNotBlank()) {
                subPath.append('/')
            }
            subPath.append(segment)
            // A task may be registered with or without a trailing slash, so both forms are tried
            // for each prefix.
            task = taskByNameOrNull(subPath.toString()) ?: taskByNameOrNull("$subPath/")
            if (task != null) {
                subPathTaskIndex = index
                break
            }
        }

        return when {
            // A path that lands inside the origin task itself yields no task. Example: with an
            // origin task whose cliName is app and a task named lib, the path ../lib/src/x
            // resolves to lib with pathInTask src/x.
            originTask != null && task?.cliName == originTask.cliName -> {
                ResolutionResult(resolvedPath, null, null)
            }
            task != null -> {
                check(subPathTaskIndex != -1)
                ResolutionResult(
                    resolvedPath,
                    task,
                    relativePath.toList()
                        .drop(subPathTaskIndex + 1)
                        .joinToString("/")
                )
            }
            else -> {
                ResolutionResult(resolvedPath, null, null)
            }
        }
    }

    fun getBuildToolName(): String {
        return "Hydraulic Factory"
    }

    fun isAvailable(task: BuildTask) = task.taskUnavailability == null

    data class ResolutionResult(val result: Path, val task: BuildTask?, val pathInTask: String?)

    val configOriginPathPrefixToken: String
        get() = "ORIGIN/"
}
