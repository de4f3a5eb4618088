package hydraulic.utils.os

import java.nio.file.Path

/**
 * The per-user directories an app keeps its files in, following each OS's convention: `~/Library/...` on macOS,
 * `%LOCALAPPDATA%`/`%APPDATA%` on Windows, and the XDG base directories elsewhere.
 */
class OperatingSystemPaths(val localCache: Path, val persistent: Path, val configuration: Path, val logging: Path) {
    companion object {
        @JvmStatic
        val home: Path get() = Path.of(System.getProperty("user.home"))

        /** Turns a display name into one that is safe in a path: lower case, runs of other characters made `-`. */
        @JvmStatic
        fun pathify(name: String): String = name.lowercase().replace(Regex("[^a-z0-9._]+"), "-").trim('-')

        @JvmStatic
        fun current(vendor: String, appName: String): OperatingSystemPaths {
            val env = System.getenv()
            fun envPath(key: String, default: Path) = env[key]?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: default
            return when {
                CurrentOperatingSystem.isRunningOnMac() -> {
                    val lib = home.resolve("Library")
                    OperatingSystemPaths(
                        lib.resolve("Caches/$vendor/$appName"), lib.resolve("Application Support/$vendor/$appName"),
                        lib.resolve("Preferences/$vendor/$appName"), lib.resolve("Logs/$vendor/$appName")
                    )
                }
                CurrentOperatingSystem.isRunningOnWindows() -> {
                    val local = envPath("LOCALAPPDATA", home.resolve("AppData/Local")).resolve("$vendor/$appName")
                    val roaming = envPath("APPDATA", home.resolve("AppData/Roaming")).resolve("$vendor/$appName")
                    OperatingSystemPaths(local.resolve("Cache"), local.resolve("Data"), roaming, local.resolve("Logs"))
                }
                else -> {
                    val dir = pathify("$vendor $appName")
                    val state = envPath("XDG_STATE_HOME", home.resolve(".local/state")).resolve(dir)
                    OperatingSystemPaths(
                        envPath("XDG_CACHE_HOME", home.resolve(".cache")).resolve(dir),
                        envPath("XDG_DATA_HOME", home.resolve(".local/share")).resolve(dir),
                        envPath("XDG_CONFIG_HOME", home.resolve(".config")).resolve(dir),
                        state.resolve("logs")
                    )
                }
            }
        }
    }
}
