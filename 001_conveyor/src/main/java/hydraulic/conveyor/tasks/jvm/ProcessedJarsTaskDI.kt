package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.DiskCacheable

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

/**
 * Avaje generated Injection
 */
@Generated("io.avaje.inject.generator")
object `ProcessedJarsTask$DI`  {

    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(ProcessedJarsTask::class.java, CachedBuildTask::class.java, CanRequireSigningKey::class.java, BuildTask::class.java, BuildTaskWithResult::class.java, Summarizable::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java)) {
            ProcessedJarsTask(
                builder.get(ConveyorBuildContext::class.java, "!build"),
                builder.get(BaseConfiguredInputsTask::class.java, "!baseInputs"),
                builder.get(JDKInputsTask::class.java, "!jdkInputsTask"),
                builder.get(LinkerJDKTask::class.java, "!linkerJDK"),
                builder.get(AppConfig::class.java, "!appConfig"),
                builder.get(MacKeys::class.java, "!macKeys"),
                builder.get(SigningInfoPlistTask::class.java, "!signingInfoPlistTask"),
                builder.get(Machine::class.java, "!machine"),
                builder.get(WindowsSignerFactory::class.java, "!windowsSignerFactory")
            ).let { builder.register(it) }
        }
    }
}
