package dev.hydraulic.types.machines

import hydraulic.utils.os.CurrentOperatingSystem

/** An operating system family; [identifier] is the name used in config keys and resource paths. */
enum class OperatingSystems(val identifier: String) {
    macOS("mac"), Windows("windows"), Linux("linux");

    /**
     * Prints as its identifier, the form that Machine's string form and parse use.
     */
    override fun toString() = identifier
}

/** A CPU instruction set; [identifier] is the name used in config keys and resource paths. */
interface CPUArchitecture {
    val identifier: String
}

enum class CPUArchitectures(override val identifier: String) : CPUArchitecture {
    AMD64("amd64"), AARCH64("aarch64");

    override fun toString() = identifier
}

/**
 * A target machine: an OS, a CPU and, for Linux, the C library. Its string form is the dotted key used in configs,
 * e.g. `windows.amd64` or `linux.aarch64.glibc`, and machines sort by it.
 */
data class Machine(val os: OperatingSystems, val cpu: CPUArchitecture, val libc: String? = null) : Comparable<Machine> {
    /**
     * A null libc is left out, so `mac.amd64` has two parts and the Linux constants have three.
     */
    override fun toString() = listOfNotNull(os.identifier, cpu.identifier, libc).joinToString(".")

    /**
     * Machines order alphabetically by string form, e.g. `linux.aarch64.glibc` before
     * `mac.aarch64`. Two machines with the same string form compare as equal.
     */
    override fun compareTo(other: Machine) = toString().compareTo(other.toString())

    companion object {
        val MAC_AMD64 = Machine(OperatingSystems.macOS, CPUArchitectures.AMD64)
        val MAC_AARCH64 = Machine(OperatingSystems.macOS, CPUArchitectures.AARCH64)
        val WINDOWS_AMD64 = Machine(OperatingSystems.Windows, CPUArchitectures.AMD64)
        val WINDOWS_AARCH64 = Machine(OperatingSystems.Windows, CPUArchitectures.AARCH64)
        val LINUX_AMD64 = Machine(OperatingSystems.Linux, CPUArchitectures.AMD64, "glibc")
        val LINUX_AARCH64 = Machine(OperatingSystems.Linux, CPUArchitectures.AARCH64, "glibc")

        /** Reads the string form, e.g. `mac.aarch64`. */
        fun parse(text: String): Machine {
            val parts = text.split('.')
            val os = OperatingSystems.entries.firstOrNull { it.identifier == parts[0] }
            val cpu = CPUArchitectures.entries.firstOrNull { it.identifier == parts.getOrNull(1) }
            // An unknown OS or CPU, a missing CPU part, or more than three parts throws
            // IllegalArgumentException.
            require(os != null && cpu != null && parts.size <= 3) { "Not a machine name: $text" }
            // A Linux name without a third part gets `glibc`, so `linux.amd64` parses equal to
            // LINUX_AMD64. Other systems keep a third part only when one is given.
            return Machine(os, cpu, parts.getOrNull(2) ?: if (os == OperatingSystems.Linux) "glibc" else null)
        }

        /** The machine this JVM runs on. */
        fun current(): Machine {
            val os = when {
                CurrentOperatingSystem.isRunningOnMac() -> OperatingSystems.macOS
                CurrentOperatingSystem.isRunningOnWindows() -> OperatingSystems.Windows
                else -> OperatingSystems.Linux
            }
            // Any os.arch value other than these two, x86_64 included, is taken as AMD64.
            val cpu = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) CPUArchitectures.AARCH64 else CPUArchitectures.AMD64
            // Linux is assumed to use glibc, the same default that parse applies.
            return Machine(os, cpu, if (os == OperatingSystems.Linux) "glibc" else null)
        }
    }
}
