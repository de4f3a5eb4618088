package hydraulic.conveyor.tasks

import dev.hydraulic.progress.api.ProgressReport

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.factory.tasks.cached.SummarizablePathTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `RenderedIconsTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(RenderedIconsTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, BuildTask::class.java, BuildTaskWithResult::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java)) {
      builder.register(RenderedIconsTask(
          builder.get( ConveyorBuildContext::class.java, "!build"),
          builder.get( AppConfig::class.java, "!appConfig")))
    }
  }
}
