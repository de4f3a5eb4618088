package hydraulic.conveyor.tasks.mac

import hydraulic.shell.Shell

/** Deletes the files `app.jvm.unwanted-jdk-files` names (globs in their last part) from the runtime [shell] is in. */
fun trimJvmRuntime(task: MacAppTask, shell: Shell) {
    // Patterns resolve against the shell's current folder, which must be the runtime.
    for (pattern in task.jvmHelper.getEnhancedConfig().unwantedJDKFiles)
        shell.rm(pattern)
}
