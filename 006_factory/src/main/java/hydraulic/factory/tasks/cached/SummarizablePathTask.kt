package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import java.nio.file.Path

/** A task producing a file tree that dependent cached tasks can put in their keys. */
interface SummarizablePathTask : BuildTaskWithResult<Path>, Summarizable
