package hydraulic.utils.text

/** Orders version strings the way Maven does, e.g. 1.2 < 1.10 < 1.10.1. */
typealias ComparableVersion = org.apache.maven.artifact.versioning.ComparableVersion
