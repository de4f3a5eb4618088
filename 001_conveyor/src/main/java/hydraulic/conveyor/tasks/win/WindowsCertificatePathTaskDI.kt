package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.SupplierTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type

@Generated("io.avaje.inject.generator")
object `WindowsCertificatePathTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(WindowsCertificatePathTask::class.java, SupplierTask::class.java, CanRequireSigningKey::class.java, TYPE_BuildTaskWithResultString, BuildTask::class.java, BuildTaskWithResult::class.java)) {
      builder.register(WindowsCertificatePathTask(
          builder.get( AppConfig::class.java, "!appConfig"),
          builder.get( WindowsKeys::class.java, "!keys"),
          builder.get( WindowsRootCertificatesTask::class.java, "!rootCertsTask")))
    }
  }

  @JvmField
  val TYPE_BuildTaskWithResultString: Type = object : GenericType<BuildTaskWithResult<String>>() {}.type()
}
