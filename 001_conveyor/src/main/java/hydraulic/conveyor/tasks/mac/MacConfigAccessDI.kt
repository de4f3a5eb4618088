package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `MacConfigAccess$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(MacConfigAccess::class.java)) {
      builder.register(MacConfigAccess(
          builder.get( AppConfig::class.java, "!appConfig"),
          builder.get( MacKeys::class.java, "!keys")))
    }
  }
}
