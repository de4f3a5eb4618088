/*
 * Checks URL answers for the Vcs input by delegating to AdaptCommand.checkURL.
 */
package hydraulic.conveyor.app

object CheckVcsUrlInput : (String) -> Result<String> by { AdaptCommand.checkURL(it) }
