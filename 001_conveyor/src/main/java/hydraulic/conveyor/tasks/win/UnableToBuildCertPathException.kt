package hydraulic.conveyor.tasks.win

/** No certificate path leads from the signing certificate to a Windows root. */
class UnableToBuildCertPathException(message: String, cause: Throwable) : Exception(message, cause)
