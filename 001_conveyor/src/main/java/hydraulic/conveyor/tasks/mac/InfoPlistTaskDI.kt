package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.SupplierTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `InfoPlistTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(InfoPlistTask::class.java, SupplierTask::class.java, Summarizable::class.java, BuildTask::class.java, BuildTaskWithResult::class.java)) {
      builder.register(InfoPlistTask(
          builder.get( AppConfig::class.java, "!appConfig"),
          builder.get( Machine::class.java, "!machine")))
    }
  }
}
