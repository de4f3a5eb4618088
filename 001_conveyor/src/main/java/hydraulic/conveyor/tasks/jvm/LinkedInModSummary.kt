package hydraulic.conveyor.tasks.jvm

import hydraulic.shell.Shell
import java.nio.file.Path

/** Describes an entry of a jlink module path (a JAR or a folder of jmods) by its name and content fingerprint. */
fun Shell.linkedInModSummary(): (Path) -> String = { "${it.fileName} ${hash(it, Shell.FINGERPRINT)}" }
