/*
 * Turns entries of a config tree into BuildTask instances. fromGroup passes each object-valued
 * entry to from. from picks the task class from the entry's "by" key, either as a fully qualified
 * class name or as a short kebab-case name looked up in the scanned packages, and falls back to
 * defaultTask when "by" is absent. It then calls the class's single-argument constructor that
 * takes a ConfigDefinedTask. The scanned package set starts with the built-in tasks package and
 * grows through addScannedPackage.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueType
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.utils.error.UserError
import java.lang.reflect.InvocationTargetException
import org.tinylog.kotlin.Logger

class ConfigDefinedTaskFactory(
    private val buildContext: BuildContext,
    classLoader: ClassLoader? = null,
    private val defaultTask: Class<BuildTask>? = null,
) {
    /**
     * Falls back to the loader that loaded this factory when none is supplied.
     */
    private val classLoader = classLoader ?: javaClass.classLoader
    private val packages = HashSet<Package>()

    init {
        // Load a class from the package first so that the package is defined before it gets scanned.
        Class.forName("hydraulic.factory.config.tasks.ExecTask")
        addScannedPackage("hydraulic.factory.config.tasks")
    }

    fun addScannedPackage(name: String) {
        // getDefinedPackage returns null until a class from that package has been loaded by this
        // loader, so callers must load a class from the package before registering it.
        packages += this.classLoader.getDefinedPackage(name) ?: throw IllegalArgumentException("Package $name not yet loaded.")
    }

    fun fromGroup(config: Config): List<BuildTask> {
        // Each top-level key becomes the task's CLI name, and entries whose value is not an object
        // are silently skipped.
        return config.root()
            .filter { it.value.valueType() === ConfigValueType.OBJECT }
            .map { from(it.key, (it.value as ConfigObject).toConfig()) }
    }

    fun from(cliName: String, config: Config): BuildTask {
        var taskClass: Class<out BuildTask>? = defaultTask
        if (config.hasPath("by")) {
            val specifiedTaskClassName = config.getString("by")
            try {
                taskClass = Class.forName(specifiedTaskClassName, true, classLoader).asSubclass(BuildTask::class.java)
            } catch (_: ClassNotFoundException) {
                // For example, "by = exec" becomes "exec-task", which is split as kebab case and
                // joined as PascalCase to give "ExecTask".
                val localClassName = specifiedTaskClassName + "-task"
                val className = localClassName.splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.PASCAL_CASE)
                // The first package that holds a matching class wins, and HashSet iteration order
                // is unspecified, so a short name must be unique across the scanned packages.
                packages.firstNotNullOfOrNull {
                    try {
                        val searchName = it.name + "." + className
                        taskClass = Class.forName(searchName, true, classLoader).asSubclass(BuildTask::class.java)
                        Logger.trace { "Task class $specifiedTaskClassName matches for $searchName" }
                        taskClass
                    } catch (_: ClassNotFoundException) {
                        null
                    }
                } ?: throw UserError("Class name $className not found in any configured package (tried ${packages.joinToString()})")
            }
        }
        // Reached only when there is no "by" key and no defaultTask was given.
        if (taskClass == null) throw UserError("The 'by' key is missing in the task definition for $cliName")

        // Only public constructors are considered, and the parameter may be ConfigDefinedTask or
        // any supertype of it.
        val constructor = taskClass!!.constructors.firstOrNull { it.parameterCount == 1 && ConfigDefinedTask::class.java.isAssignableFrom(it.parameterTypes[0]) }
            ?: throw IllegalStateException("Task ${taskClass!!.name} doesn't have a compatible constructor - not meant to be config defined?")

        return try {
            constructor.newInstance(ConfigDefinedTask(buildContext, cliName, config)) as BuildTask
        } catch (e: InvocationTargetException) {
            // Unwraps the reflective wrapper so that the exception thrown by the task's
            // constructor, such as a UserError, reaches the caller unchanged.
            throw e.cause!!
        }
    }
}
