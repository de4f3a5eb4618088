package hydraulic.conveyor.win.signing

import hydraulic.conveyor.config.views.AppConfig

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsSignerFactory$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(WindowsSignerFactory::class.java)) {
      builder.register(WindowsSignerFactory(
          builder.get( AppConfig::class.java, "!appConfig"),
          builder.get( WindowsKeys::class.java, "!keys")))
    }
  }
}
