package hydraulic.conveyor.mac

import hydraulic.conveyor.config.views.AppConfig

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `MacKeys$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(MacKeys::class.java)) {
      builder.register(MacKeys(
          builder.get( AppConfig::class.java, "!appConfig")))
    }
  }
}
