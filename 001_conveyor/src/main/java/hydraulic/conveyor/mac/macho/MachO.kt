package hydraulic.conveyor.mac.macho

import io.kaitai.struct.ByteBufferKaitaiStream
import io.kaitai.struct.KaitaiStream

/**
 * A reader of the parts of a thin (single architecture) little-endian Mach-O file that the Mac tasks look at: the
 * CPU in the header and the load commands, with the bodies of the dylib and OS version commands parsed. The accessors
 * have the shape of the classes Kaitai Struct generates for the format. A file that isn't Mach-O fails the magic check
 * with [KaitaiStream.ValidationNotEqualError].
 */
class MachO(io: KaitaiStream) {
    enum class CpuType(val id: Long) {
        X86_64(0x01000007), ARM64(0x0100000c),
        /** A CPU this reader doesn't name. */
        OTHER(-1);

        companion object {
            /**
             * Unknown CPU ids map to OTHER rather than failing.
             */
            fun byId(id: Long): CpuType = entries.firstOrNull { it.id == id } ?: OTHER
        }
    }

    enum class LoadCommandType(val id: Long) {
        LOAD_DYLIB(0xc), LOAD_WEAK_DYLIB(0x80000018), VERSION_MIN_MACOSX(0x24), BUILD_VERSION(0x32);

        companion object {
            /**
             * Types not listed give null, and their bodies aren't parsed.
             */
            fun byId(id: Long): LoadCommandType? = entries.firstOrNull { it.id == id }
        }
    }

    /** The header: CPU type and subtype, file type, command count and size, flags (and a reserved word in 64 bits). */
    class MachHeader internal constructor(io: KaitaiStream, is64: Boolean) {
        /**
         * After the magic come six 32-bit words, plus the reserved one in 64-bit headers. ncmds is
         * the fourth.
         */
        private val fields = List(if (is64) 7 else 6) { io.readU4le() }

        fun cputype(): CpuType = CpuType.byId(fields[0])
        internal fun ncmds(): Long = fields[3]
    }

    class LoadCommand internal constructor(io: KaitaiStream) {
        private val type = LoadCommandType.byId(io.readU4le())
        /**
         * cmdsize includes the 8 bytes already read. The body gets its own stream, so io always
         * advances by exactly cmdsize, whatever is parsed.
         */
        private val body: Any? = ByteBufferKaitaiStream(io.readBytes(io.readU4le() - 8)).let { b ->
            when (type) {
                LoadCommandType.LOAD_DYLIB, LoadCommandType.LOAD_WEAK_DYLIB -> DylibCommand(b)
                LoadCommandType.BUILD_VERSION -> BuildVersionCommand(b)
                LoadCommandType.VERSION_MIN_MACOSX -> VersionMinCommand(b)
                null -> null
            }
        }

        /** Null for a command this reader doesn't name. */
        fun type(): LoadCommandType? = type
        /** The parsed body for the dylib and OS version commands, else null. */
        fun body(): Any? = body
    }

    /** `LC_LOAD_DYLIB` and its weak kin: the install name of a library the file links. */
    class DylibCommand internal constructor(io: KaitaiStream) {
        // The name's offset counts from the start of the command, whose first 8 bytes (type and size) aren't in [io].
        private val name = io.run { seek(readU4le() - 8); String(readBytesTerm(0, false, true, false)) }

        fun name(): String = name
    }

    /** `LC_BUILD_VERSION`: after the platform, the lowest OS version, encoded as xxxx.yy.zz in nibbles. */
    class BuildVersionCommand internal constructor(io: KaitaiStream) {
        /**
         * This skips the platform word and keeps the next one, minos.
         */
        private val minos = io.run { readU4le(); readU4le() }

        fun minos(): Long = minos
    }

    /** `LC_VERSION_MIN_MACOSX`: the lowest macOS version (then the SDK version). */
    class VersionMinCommand internal constructor(io: KaitaiStream) {
        private val version = Version(io)

        fun version(): Version = version
    }

    /** A version packed in 32 bits, little-endian: release byte, minor byte, 16-bit major. */
    class Version internal constructor(io: KaitaiStream) {
        /**
         * The fields are in file order. 10.15.0 is 0x000A0F00, whose bytes 00 0F 0A 00 give
         * release 0, minor 15, major 10.
         */
        private val release = io.readU1()
        private val minor = io.readU1()
        private val major = io.readU2le()

        fun release(): Int = release
        fun minor(): Int = minor
        fun major(): Int = major
    }

    private val magic: Long = io.readU4le()

    init {
        // The magic is read little-endian, so big-endian files fail this check too.
        if (magic != MAGIC_32 && magic != MAGIC_64)
            throw KaitaiStream.ValidationNotEqualError(le(MAGIC_64), le(magic), io, "/seq/0")
    }

    /**
     * The header layout depends on the magic, so it is read only after the check.
     */
    private val header = MachHeader(io, magic == MAGIC_64)
    /**
     * Commands are read eagerly and in order. A wrong ncmds or cmdsize fails construction.
     */
    private val loadCommands = List(header.ncmds().toInt()) { LoadCommand(io) }

    fun header(): MachHeader = header
    fun loadCommands(): List<LoadCommand> = loadCommands

    private companion object {
        const val MAGIC_32 = 0xfeedfaceL
        const val MAGIC_64 = 0xfeedfacfL

        /**
         * This gives the bytes as they appear in the file: 0xfeedfacf becomes cf fa ed fe.
         */
        fun le(v: Long) = ByteArray(4) { (v shr (8 * it)).toByte() }
    }
}

/**
 * A reader of a universal ("fat") Mach-O file: the big-endian table of the architecture slices it holds, each
 * readable as a [MachO]. A file without the fat magic fails with [KaitaiStream.ValidationNotEqualError].
 */
class MachOFat(private val io: KaitaiStream) {
    /** A slice: CPU type and subtype, offset, size and alignment. */
    class FatArch internal constructor(private val io: KaitaiStream) {
        /**
         * The words are cputype, cpusubtype, offset, size and align, all big-endian.
         */
        private val fields = List(5) { io.readU4be() }

        fun cputype(): MachO.CpuType = MachO.CpuType.byId(fields[0])

        /** The slice, read on first use. */
        fun `object`(): MachO = slice

        /**
         * The slice seeks the shared stream, so the position is restored even if parsing fails.
         */
        private val slice by lazy {
            val pos = io.pos()
            try {
                io.seek(fields[2])
                // The slice is copied into its own stream, so offsets inside it count from the
                // slice start.
                MachO(ByteBufferKaitaiStream(io.readBytes(fields[3])))
            } finally {
                io.seek(pos)
            }
        }
    }

    private val magic = io.readBytes(4)

    init {
        if (!magic.contentEquals(FAT_MAGIC))
            throw KaitaiStream.ValidationNotEqualError(FAT_MAGIC, magic, io, "/seq/0")
    }

    /**
     * The arch count and its entries are read eagerly. Slices are parsed only when asked for.
     */
    private val fatArchs = List(io.readU4be().toInt()) { FatArch(io) }

    fun fatArchs(): List<FatArch> = fatArchs

    private companion object {
        val FAT_MAGIC = byteArrayOf(0xca.toByte(), 0xfe.toByte(), 0xba.toByte(), 0xbe.toByte())
    }
}
