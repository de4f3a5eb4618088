package hydraulic.conveyor.app

/**
 * Delegates validation of the answer to AdaptCommand.checkURL.
 */
object CheckUrlInputB : (String) -> Result<String> by { AdaptCommand.checkURL(it) }
