package hydraulic.shell

import java.nio.file.Files
import java.nio.file.Path

/**
 * Filter that selects hidden files.
 */
internal object ShellLsHiddenFilter : (Path) -> Boolean {
    /**
     * Whether a file is hidden depends on the platform, e.g. a leading dot on Unix.
     */
    override fun invoke(file: Path): Boolean = Files.isHidden(file)
}
