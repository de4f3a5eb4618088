package hydraulic.conveyor.tasks

/** Signs the JARs and binaries of one OS's package: the supertype of the macOS and Windows signers. */
interface JarSigner
