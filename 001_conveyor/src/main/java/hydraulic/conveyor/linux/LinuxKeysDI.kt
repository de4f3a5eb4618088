package hydraulic.conveyor.linux

import hydraulic.conveyor.config.views.AppConfig

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `LinuxKeys$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(LinuxKeys::class.java)) {
      builder.register(LinuxKeys(
          builder.get( AppConfig::class.java, "!appConfig")))
    }
  }
}
