/*
 * Fixed update settings that the "aggressive" mode maps to: launch check frequency zero, start
 * blocked.
 */
package hydraulic.conveyor.config.views

internal class AggressiveUpdates : WindowsConfig.Updates {
    override val launchCheckFrequency = 0
    override val blockStart = true
}
