package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.SupplierTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type

@Generated("io.avaje.inject.generator")
object `SigningInfoPlistTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(SigningInfoPlistTask::class.java, SupplierTask::class.java, TYPE_BuildTaskWithResultConfigObject, BuildTask::class.java, BuildTaskWithResult::class.java, Summarizable::class.java)) {
      builder.register(SigningInfoPlistTask(
          builder.get( AppConfig::class.java, "!appConfig")))
    }
  }

  @JvmField
  val TYPE_BuildTaskWithResultConfigObject: Type = object : GenericType<BuildTaskWithResult<ConfigObject>>() {}.type()
}
