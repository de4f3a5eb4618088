package hydraulic.conveyor.mac

import java.nio.file.Path

/** The Sparkle appcast of the app; so far only its delta entries, which the appcast tasks collect. */
object AppCastRenderer {
    /** A binary delta that updates [fromVersion] to the new version, in [file]. */
    class Delta(val fromVersion: String, val file: Path)
}
