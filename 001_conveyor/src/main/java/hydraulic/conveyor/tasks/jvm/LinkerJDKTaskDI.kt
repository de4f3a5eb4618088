package hydraulic.conveyor.tasks.jvm

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.SupplierTask
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType
import java.lang.reflect.Type

@Generated("io.avaje.inject.generator")
object `LinkerJDKTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(LinkerJDKTask::class.java, SupplierTask::class.java, TYPE_BuildTaskWithResultJDK, BuildTask::class.java, BuildTaskWithResult::class.java, Summarizable::class.java)) {
      builder.register(LinkerJDKTask())
    }
  }

  @JvmField
  val TYPE_BuildTaskWithResultJDK: Type = object : GenericType<BuildTaskWithResult<JDK>>() {}.type()
}
