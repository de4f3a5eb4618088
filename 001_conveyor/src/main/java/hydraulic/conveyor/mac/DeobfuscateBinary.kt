package hydraulic.conveyor.mac

import java.nio.file.Path

/**
 * Restores a bundled native binary copied out of the class path to the form it is run and signed in. The binaries
 * this build bundles (the stand-ins in `stubs/launchers`) are stored as they are, so there is nothing to restore.
 */
fun Path.deobfuscateBinary() {}
