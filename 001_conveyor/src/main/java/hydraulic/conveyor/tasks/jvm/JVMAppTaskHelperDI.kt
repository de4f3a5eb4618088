package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.config.views.AppConfig

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `JVMAppTaskHelper$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(JVMAppTaskHelper::class.java)) {
      builder.register(JVMAppTaskHelper(
          builder.get( AppConfig::class.java, "!appConfig"),
          builder.get( Machine::class.java, "!machine"),
          builder.get( JVMTask::class.java, "!jvmTask"),
          builder.get( ProcessedJarsTask::class.java, "!processedJarsTask")))
    }
  }
}
