package hydraulic.conveyor.tasks

/** A task that may need a signing key (and so the root key's passphrase) to build. */
interface CanRequireSigningKey
