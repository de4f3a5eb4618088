/*
 * Checks site URL answers by delegating to AdaptCommand.checkURL.
 */
package hydraulic.conveyor.app

object CheckSiteUrlInput : (String) -> Result<String> by { AdaptCommand.checkURL(it) }
