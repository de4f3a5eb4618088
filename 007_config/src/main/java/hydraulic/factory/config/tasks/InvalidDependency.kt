package hydraulic.factory.config.tasks

import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.error.UserError

/** A command argument points into a task whose result isn't a file or directory. */
class InvalidDependency(task: BuildTask) :
    UserError("${task.cliName} can't be used in a command path, because it doesn't produce a file or directory.")
