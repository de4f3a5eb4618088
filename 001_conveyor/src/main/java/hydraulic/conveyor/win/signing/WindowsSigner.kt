package hydraulic.conveyor.win.signing

import hydraulic.conveyor.tasks.JarSigner
import java.nio.file.Path

/** Signs Windows files with Authenticode, in place. */
interface WindowsSigner : JarSigner {
    /** False when [sign] would leave files as they are. */
    val willSign: Boolean

    /**
     * This changes the file itself, and willSign says beforehand whether it will.
     */
    fun sign(file: Path)
}
