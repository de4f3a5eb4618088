/*
 * Runs one or more shell commands described by a config-defined task. The run key becomes a list
 * of Run objects. Each Run splits its cmd, expands "..." argument groups from its config, and
 * classifies every argument: an argument that resolves into another task's output becomes an
 * automatic dependency, and one that resolves to a plain path is remembered as a possible file.
 * taskDependencies collects the tasks found this way. build then invokes each Run's expanded
 * command in order under a progress report, turning subprocess failures into user errors.
 */
package hydraulic.factory.config.tasks

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import dev.hydraulic.progress.utils.withProgress

import hydraulic.config.getBraceExpandedStringList
import hydraulic.config.optOr
import hydraulic.config.read
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.builds.Summarizable
import dev.hydraulic.progress.api.ProgressReport
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import io.leangen.geantyref.GenericTypeReflector

import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Path

import kotlin.io.path.exists
import kotlin.reflect.jvm.javaMethod

import org.tinylog.kotlin.Logger

/**
 * BuildTask members are delegated to the config-defined task; a non-null redirect target is
 * appended to each command as an append redirect for stdout or stderr.
 */
public class ExecTask(
	private val delegate: ConfigDefinedTask,
	private val redirectStdoutTo: String?,
	private val redirectStderrTo: String?,
) : BuildTask by delegate, Summarizable {
	
	constructor(delegate: ConfigDefinedTask) : this(delegate, null, null)
	
	/**
	 * Default for each Run's usesConsole; a missing key counts as false.
	 */
	private val usesConsoleConfig = delegate.config.read<Boolean?>("uses-console") ?: false
	
	/**
	 * The run key may be an object, a string or a list of these, and always ends up as a list of
	 * Run.
	 */
	private val run by delegate.config.reqAndConvert(this::configValueToRunObject)
	
	/** Set this to false to disable changing working directory before the task runs. */
	var changeWorkingDirectory: Boolean = true
	
	override val cliName get() = delegate.cliName
	
	/**
	 * prefixCharCount is -1 when there is no prefix; otherwise that many leading characters of the
	 * original argument are kept in front of the resolved path.
	 */
	private class ArgumentWithDetectedDependency(
		private val original: String,
		val task: BuildTaskWithResult<Path>,
		private val pathInsideTask: String,
		private val prefixCharCount: Int = -1,
	) : Argument() {
		override fun maybeSubstitute(): String {
			// Example: original "-Dp=out/a.jar", prefixCharCount 4, result /w/out and
			// pathInsideTask "a.jar" gives "-Dp=/w/out/a.jar".
			var path = task.result.resolve(pathInsideTask).toString()
			if (prefixCharCount!=-1)
				path = original.substring(0, prefixCharCount) + path
			return path
		}
	}
	
	private fun detectArgumentPointingToTaskOutput(argument: String): Argument {
		// Precondition: the argument must be non-blank, since its first character is read below.
		require(argument.isNotBlank())
		val equalsIndex = argument.indexOf('=')
		// Examples: "@list.txt" gives 1, "--x=y" gives 4 (index 3 plus 1), "foo" gives -1; a
		// leading '@' wins over any '='.
		val prefixCharCount = if (argument[0]=='@') 1 else if (equalsIndex>-1) equalsIndex+1 else -1
		val stripped: String = if (prefixCharCount==-1) argument else argument.substring(prefixCharCount)
		return try {
			// Every argument is tried as a path; only the part after the prefix is resolved.
			val (path, pathTask, pathInTask) = delegate.buildContext.resolvePath(this, stripped)
			if (pathTask!=null) {
				// Throws InvalidDependency when the referenced task does not yield a Path.
				val task = verifyTaskYieldsAPath(pathTask)
				Logger.debug { "Automatic dependency on ${task.cliName}: ${path}  [${pathTask.cliName} / $pathInTask]" }
				// A null pathInTask means the task's output root itself, so "." is resolved
				// against it.
				ArgumentWithDetectedDependency(argument, task, pathInTask ?: ".", prefixCharCount)
			} else if (stripped.startsWith(delegate.buildContext.configOriginPathPrefixToken)) {
				// Replace the config origin token with an absolute path
				val absolutePath = path.toAbsolutePath()
				val modifiedArgument =
					if (prefixCharCount==-1) absolutePath.toString() else argument.substring(0, prefixCharCount) + absolutePath
				Logger.trace { "Replacing argument '$argument' with '$modifiedArgument" }
				ArgumentWithPossiblePath(modifiedArgument, absolutePath)
			} else {
				ArgumentWithPossiblePath(argument, path)
			}
		} catch (e: InvalidDependency) {
			// Rethrown so a reference to a non-path task is reported rather than treated as text;
			// this clause must stay before the general Exception clause.
			throw e
		} catch (e: Exception) {
			// InvalidPathException is expected for ordinary words, so only other exceptions are
			// logged.
			if (e !is InvalidPathException)
				Logger.trace(e) { "Caught exception trying to parse argument string '$stripped' as path, ignoring" }
			// Anything that fails to resolve is kept verbatim.
			NormalArgument(argument)
		}
	}
	
	private fun verifyTaskYieldsAPath(foundTask: BuildTask): BuildTaskWithResult<Path> {
		if (foundTask !is BuildTaskWithResult<*>)
			throw InvalidDependency(foundTask)
		// The result getter's return type is resolved against the concrete class's type arguments
		// and must be exactly Path.
		if (GenericTypeReflector.getExactReturnType(BuildTaskWithResult<*>::result.getter.javaMethod, foundTask.javaClass) != Path::class.java)
			throw InvalidDependency(foundTask)
		
		@Suppress("UNCHECKED_CAST")
		return foundTask as BuildTaskWithResult<Path>
	}
	
	/**
	 * Any other value type, or list items that are neither objects nor strings, raise BadValue at
	 * the task's config origin.
	 */
	private fun configValueToRunObject(configValue: ConfigValue): List<Run> =
		when (configValue.valueType()) {
			ConfigValueType.OBJECT -> listOf(Run((configValue as ConfigObject).toConfig()))
			ConfigValueType.STRING -> listOf(Run(configValue.unwrapped() as String))
			ConfigValueType.LIST -> (configValue as ConfigList).map {
				when (it.valueType()) {
					ConfigValueType.OBJECT -> Run((it as ConfigObject).toConfig())
					ConfigValueType.STRING -> Run(it.unwrapped() as String)
					else -> throw ConfigException.BadValue(delegate.config.origin(), "run", "The list items of a run key must be objects or strings.")
				}
			}
			else -> throw ConfigException.BadValue(delegate.config.origin(), "run", "The run key of an exec task must be an object, a string, or a list of objects/strings.")
		}
	
	override val taskDependencies get() = TaskDependencies(run
		.asSequence()
		.flatMap { run -> run.argumentsWithDependencies.asSequence() }
		.filterIsInstance<ArgumentWithDetectedDependency>()
		.map { it.task }
		.toList()
	)
	
	/**
	 * A path found without a task dependency; getExistingFilesInArguments reports it only if it
	 * exists.
	 */
	private class ArgumentWithPossiblePath(argument: String, val possiblePath: Path) : NormalArgument(argument)
	
	private open class NormalArgument(val argument: String) : Argument() {
		override fun maybeSubstitute() = argument
	}
	
	internal abstract class Argument {
		abstract fun maybeSubstitute(): String
	}
	
	/**
	 * Only paths that exist on disk at the moment of the call are returned.
	 */
	public fun getExistingFilesInArguments() = run
		.asSequence()
		.flatMap { it.argumentsWithDependencies.asSequence() }
		.filterIsInstance<ArgumentWithPossiblePath>().map { it.possiblePath }.filter { it.exists() }.toList()
	
	public override val usesConsole get() = run.any { it.usesConsole }
	
	public override fun summarize() = run.joinToLines { it.expandedCommand }
	
	public override fun build(shell: Shell) {
		// Changes directory once, before the first command, unless changeWorkingDirectory was set
		// to false.
		if (changeWorkingDirectory) shell.cd(cliName)
		// The progress total is the number of Run entries.
		val iterator = run.withProgress(shell.progressTracker, ProgressReport.create(taskDisplayName, run.size.toLong()))
		for (run in iterator) {
			try {
				val command = run.expandedCommand
				Logger.info(command)
				shell.invoke(command)
			} catch (e: SubprocessFailed) {
				// The first failing command stops the rest; its message is prefixed with the
				// task's cliName.
				throw UserError("$cliName: ${e.message!!}")
			}
		}
	}
	
	override fun toString() = delegate.toString()
	
	/**
	 * Inner so it can read the enclosing task's console default, redirect targets and argument
	 * detection.
	 */
	internal inner class Run(val config: Config) {
		val cmd by config.req<String>()
		
		// A bare string becomes a config holding only cmd, so usesConsole falls back to the task
		// default and argSeparator to a space.
		constructor(cmd: String): this(ConfigFactory.empty().withValue("cmd", ConfigValueFactory.fromAnyRef(cmd)))
		
		val usesConsole by config.optOr(this@ExecTask.usesConsoleConfig)
		
		val argSeparator by config.optOr(" ")
		
		// A token "...foo" names the config path foo; a missing path raises BadValue on cmd.
		private fun Config.expandArgGroupToken(token: String) =
			token.removePrefix("...")
				.also { if (!this.hasPath(it)) throw ConfigException.BadValue(origin(), "cmd", "Argument ...${it} has no matching config object.") }
				.let { argName ->
					val value = getValue(argName)
					when (value.valueType()) {
					ConfigValueType.LIST -> this.read<List<String>?>(argName)!!
					// A string value is brace-expanded into several arguments.
					ConfigValueType.STRING -> getBraceExpandedStringList(argName)
					ConfigValueType.OBJECT -> {
						this.read<Map<String, List<String>>?>(argName)!!
							.flatMap { (key, originalValues) ->
								when {
									// An empty list or a single blank value yields the key alone,
									// as a flag.
									originalValues.isEmpty() -> listOf(key)
									originalValues.singleOrNull()?.isBlank() == true -> listOf(key)
									else -> {
										var values = originalValues.let {
											// Example: "-cp" with ["a.jar", "b.jar"] joins to
											// "a.jar:b.jar" where the path separator is ':', while
											// other keys join with ",".
											val separator = when (key) { // path list options use the platform path separator
												"--module-path", "-cp", "--classpath", "--upgrade-module-path", "--class-path" -> File.pathSeparator
												else -> ","
											}
											it.joinToString(separator)
										}
										// Escape backslashes
										if (values.contains('\\')) {
											// Each backslash becomes two before the value goes
											// into the command.
											values = values.replace("\\", "\\\\")
										}
										
										// With a space separator the key and value are two
										// arguments; with argSeparator "=" they become one, e.g.
										// "--opt=a,b".
										if (argSeparator==" ")
											listOf(key, values)
										else
											listOf("$key${argSeparator}${values}")
									}
								}
							}
					}
					else -> throw  ConfigException.BadValue(origin(), "cmd", "Argument group $argName must be an object or list.")
					}
				}
	
		// The lazy value is a Sequence, so each traversal reruns splitting, group expansion and
		// path detection, creating fresh Argument objects.
		val argumentsWithDependencies: Sequence<Argument> by lazy {
			splitQuoted(cmd).asSequence()
			.map { it.toString() }
			.flatMap { if (it.startsWith("...")) config.expandArgGroupToken(it) else listOf(it) }
			.map(this@ExecTask::detectArgumentPointingToTaskOutput)
		}
		
		val expandedCommand: String by lazy {
			val args = argumentsWithDependencies.map { it.maybeSubstitute() }.toMutableList()
			// Default redirects are only added when the last argument isn't already a redirect
			if (args.last().startsWith('>').not()) {
				// Commands not using the console have stdout sent to ">log:debug".
				if (usesConsole.not()) args.add(">log:debug")
				if (redirectStdoutTo != null) args.add(">>$redirectStdoutTo")
				if (redirectStderrTo != null) args.add("2>>$redirectStderrTo")
			}
			
			// Example: "my file" is emitted as "'my file'"; words without spaces are left
			// unquoted.
			fun String.quotedIfSpaced() = if (this.contains(' ')) "'$this'" else this
			args.joinToString(" ", transform = String::quotedIfSpaced)
		}
		
	}
	
}
