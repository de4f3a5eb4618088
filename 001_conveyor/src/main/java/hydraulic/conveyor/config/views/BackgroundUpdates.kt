/*
 * Fixed update settings that the "background" mode maps to: no launch check frequency, start not
 * blocked.
 */
package hydraulic.conveyor.config.views

internal class BackgroundUpdates : WindowsConfig.Updates {
    override val launchCheckFrequency: Int? = null
    override val blockStart = false
}
