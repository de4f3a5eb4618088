/*
 * Maps a project type to its displayName for showing to the user.
 */
package hydraulic.conveyor.app

object ProjectTypeDisplayName : (AdaptCommand.ProjectType) -> String by { it.displayName }
