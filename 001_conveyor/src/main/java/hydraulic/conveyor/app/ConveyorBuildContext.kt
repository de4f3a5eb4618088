package hydraulic.conveyor.app

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import io.avaje.inject.BeanScope
import java.nio.file.Path
import kotlin.reflect.KClass

/**
 * The build context of `conveyor`: the tasks defined in the build file, then the built-in ones, which avaje-inject
 * makes on first use: a [BaseScope] with the beans `build` (this context) and `appConfig`, and under it one
 * [MachineScope] per machine in [AppConfig.machines] with the bean `machine` ([MacMachineScope] too for macOS).
 */
class ConveyorBuildContext(
    override val cache: DiskCache,
    override val originDirectory: Path,
    private val appConfig: () -> AppConfig,
    private val configDefinedTasks: () -> Set<BuildTask>,
) : BuildContext {
    /**
     * Built on first use, so that neither appConfig() nor avaje-inject runs until a built-in task
     * or object is asked for.
     */
    private val baseScope: BeanScope by lazy {
        // Reading avajeLogger sets avaje-inject's log level to WARNING before the scope is built
        // and logs its wiring.
        avajeLogger
        BeanScope.builder()
            .bean("build", ConveyorBuildContext::class.java, this)
            .bean("appConfig", AppConfig::class.java, appConfig())
            .modules(BaseScopeModule)
            .build()
    }

    /**
     * Each machine scope has baseScope as its parent, so its tasks can also get the base beans. A
     * macOS machine gets MacMachineScopeModule as well.
     */
    private val machineScopes: Map<Machine, BeanScope> by lazy {
        appConfig().machines.associateWith { machine ->
            BeanScope.builder().parent(baseScope)
                .bean("machine", Machine::class.java, machine)
                .modules(*listOfNotNull(MachineScopeModule, MacMachineScopeModule.takeIf { machine.os == OperatingSystems.macOS }).toTypedArray())
                .build()
        }
    }

    /** Every built-in task, of every scope. */
    val builtInTasks: Set<BuildTask> by lazy {
        (listOf(baseScope) + machineScopes.values).flatMap { it.list(BuildTask::class.java) }.toSet()
    }

    /**
     * A task from the build file wins over a built-in one with the same cliName.
     * configDefinedTasks() is called again on every lookup.
     */
    override fun taskByNameOrNull(name: String): BuildTask? =
        configDefinedTasks().firstOrNull { it.cliName == name } ?: builtInTasks.firstOrNull { it.cliName == name }

    private companion object {
        /** Keeps avaje-inject's "Wired beans in …ms" off the console; held here because JUL holds loggers weakly. */
        val avajeLogger: java.util.logging.Logger = java.util.logging.Logger.getLogger("io.avaje.inject").apply { level = java.util.logging.Level.WARNING }
    }

    /** The built-in object of [type] (such as the keys) for [os], or null when the app isn't packaged for [os]. */
    fun <T : Any> objectForOperatingSystem(os: OperatingSystems, type: KClass<T>): T? =
        machineScopes.filterKeys { it.os == os }.values.firstNotNullOfOrNull { it.getOptional(type.java).orElse(null) }
}
