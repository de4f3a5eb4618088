package hydraulic.utils.os

/** Which operating system this JVM runs on, from `os.name`. */
object CurrentOperatingSystem {
    private val name = System.getProperty("os.name").lowercase()

    @JvmStatic
    fun isRunningOnWindows() = name.startsWith("windows")

    @JvmStatic
    fun isRunningOnMac() = name.startsWith("mac")

    @JvmStatic
    fun isRunningOnLinux() = name.startsWith("linux")
}
