package hydraulic.factory.tasks

import java.nio.file.Path

/** A task or result whose output is the file tree at [pathToGet]; that is what gets copied to the output directory. */
interface Gettable {
    /**
     * The root of what is copied out as the task's output.
     */
    val pathToGet: Path
}
