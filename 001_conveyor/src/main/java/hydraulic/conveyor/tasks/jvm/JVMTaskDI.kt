package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.DiskCacheable

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type

@Generated("io.avaje.inject.generator")
object `JVMTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(JVMTask::class.java, CachedBuildTask::class.java, TYPE_BuildTaskWithResultJDK, BuildTask::class.java, BuildTaskWithResult::class.java, Summarizable::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java)) {
      builder.register(JVMTask(
          builder.get( ConveyorBuildContext::class.java, "!build"),
          builder.get( AppConfig::class.java, "!appConfig"),
          builder.get( LinkerJDKTask::class.java, "!linkerJDK"),
          builder.get( JDKInputsTask::class.java, "!jdkInputs"),
          builder.get( Machine::class.java, "!machine"),
          builder.get( ProcessedJarsTask::class.java, "!processedJarsTask")))
    }
  }

  @JvmField
  val TYPE_BuildTaskWithResultJDK: Type = object : GenericType<BuildTaskWithResult<JDK>>() {}.type()
}
