package hydraulic.conveyor.mac.macho

import io.kaitai.struct.ByteBufferKaitaiStream
import io.kaitai.struct.KaitaiStream

/**
 * A reader of the parts of a thin (single architecture) little-endian Mach-O file that the Mac tasks look at: the
 * header and the load commands, with the bodies of the dylib and OS version commands parsed. The accessors have the
 * shape of the classes Kaitai Struct generates for the format. A file that isn't Mach-O fails the magic check with
 * [KaitaiStream.ValidationNotEqualError].
 */
class MachO(io: KaitaiStream) {
    enum class CpuType(val id: Long) {
        X86(7), X86_64(0x01000007), ARM(12), ARM64(0x0100000c), ARM64_32(0x0200000c), POWERPC(18), POWERPC64(0x01000012),
        /** A CPU this reader doesn't name. */
        OTHER(-1);

        companion object {
            fun byId(id: Long): CpuType = entries.firstOrNull { it.id == id } ?: OTHER
        }
    }

    enum class LoadCommandType(val id: Long) {
        SEGMENT(0x1), SYMTAB(0x2), LOAD_DYLIB(0xc), ID_DYLIB(0xd), LOAD_DYLINKER(0xe), SEGMENT_64(0x19), UUID(0x1b),
        CODE_SIGNATURE(0x1d), LOAD_WEAK_DYLIB(0x80000018), RPATH(0x8000001c), REEXPORT_DYLIB(0x8000001f),
        VERSION_MIN_MACOSX(0x24), MAIN(0x80000028), BUILD_VERSION(0x32);

        companion object {
            fun byId(id: Long): LoadCommandType? = entries.firstOrNull { it.id == id }
        }
    }

    class MachHeader internal constructor(io: KaitaiStream, is64: Boolean) {
        private val cputype = io.readU4le()
        private val cpusubtype = io.readU4le()
        private val filetype = io.readU4le()
        private val ncmds = io.readU4le()
        private val sizeofcmds = io.readU4le()
        private val flags = io.readU4le()

        init {
            if (is64) io.readU4le() // reserved
        }

        fun cputype(): CpuType = CpuType.byId(cputype)
        fun cpusubtype(): Long = cpusubtype
        fun filetype(): Long = filetype
        fun ncmds(): Long = ncmds
        fun sizeofcmds(): Long = sizeofcmds
        fun flags(): Long = flags
    }

    class LoadCommand internal constructor(io: KaitaiStream) {
        private val type = io.readU4le()
        private val size = io.readU4le()
        private val body: Any? = ByteBufferKaitaiStream(io.readBytes(size - 8)).let { b ->
            when (type()) {
                LoadCommandType.LOAD_DYLIB, LoadCommandType.LOAD_WEAK_DYLIB, LoadCommandType.ID_DYLIB,
                LoadCommandType.REEXPORT_DYLIB -> DylibCommand(b)
                LoadCommandType.BUILD_VERSION -> BuildVersionCommand(b)
                LoadCommandType.VERSION_MIN_MACOSX -> VersionMinCommand(b)
                else -> null
            }
        }

        /** Null for a command this reader doesn't name. */
        fun type(): LoadCommandType? = LoadCommandType.byId(type)
        fun size(): Long = size
        /** The parsed body for the dylib and OS version commands, else null. */
        fun body(): Any? = body
    }

    /** `LC_LOAD_DYLIB` and its kin: the install name of a library the file links. */
    class DylibCommand internal constructor(io: KaitaiStream) {
        private val nameOffset = io.readU4le()
        private val timestamp = io.readU4le()
        private val currentVersion = io.readU4le()
        private val compatibilityVersion = io.readU4le()
        // The offset counts from the start of the command, whose first 8 bytes (type and size) aren't in [io].
        private val name = io.run { seek(nameOffset - 8); String(readBytesTerm(0, false, true, false)) }

        fun nameOffset(): Long = nameOffset
        fun timestamp(): Long = timestamp
        fun currentVersion(): Long = currentVersion
        fun compatibilityVersion(): Long = compatibilityVersion
        fun name(): String = name
    }

    /** `LC_BUILD_VERSION`: the platform and the lowest OS version, encoded as xxxx.yy.zz in nibbles. */
    class BuildVersionCommand internal constructor(io: KaitaiStream) {
        private val platform = io.readU4le()
        private val minos = io.readU4le()
        private val sdk = io.readU4le()
        private val ntools = io.readU4le()

        fun platform(): Long = platform
        fun minos(): Long = minos
        fun sdk(): Long = sdk
        fun ntools(): Long = ntools
    }

    /** `LC_VERSION_MIN_MACOSX`: the lowest macOS version and the SDK version. */
    class VersionMinCommand internal constructor(io: KaitaiStream) {
        private val version = Version(io)
        private val sdk = Version(io)

        fun version(): Version = version
        fun sdk(): Version = sdk
    }

    /** A version packed in 32 bits, little-endian: release byte, minor byte, 16-bit major. */
    class Version internal constructor(io: KaitaiStream) {
        private val release = io.readU1()
        private val minor = io.readU1()
        private val major = io.readU2le()

        fun release(): Int = release
        fun minor(): Int = minor
        fun major(): Int = major
    }

    private val magic: Long = io.readU4le()

    init {
        if (magic != MAGIC_32 && magic != MAGIC_64)
            throw KaitaiStream.ValidationNotEqualError(le(MAGIC_64), le(magic), io, "/seq/0")
    }

    private val header = MachHeader(io, magic == MAGIC_64)
    private val loadCommands = List(header.ncmds().toInt()) { LoadCommand(io) }

    fun magic(): Long = magic
    fun header(): MachHeader = header
    fun loadCommands(): List<LoadCommand> = loadCommands

    companion object {
        const val MAGIC_32 = 0xfeedfaceL
        const val MAGIC_64 = 0xfeedfacfL

        internal fun le(v: Long) = ByteArray(4) { (v shr (8 * it)).toByte() }
    }
}

/**
 * A reader of a universal ("fat") Mach-O file: the big-endian table of the architecture slices it holds, each
 * readable as a [MachO]. A file without the fat magic fails with [KaitaiStream.ValidationNotEqualError].
 */
class MachOFat(private val io: KaitaiStream) {
    class FatArch internal constructor(private val io: KaitaiStream) {
        private val cputype = io.readU4be()
        private val cpusubtype = io.readU4be()
        private val offset = io.readU4be()
        private val size = io.readU4be()
        private val align = io.readU4be()

        fun cputype(): MachO.CpuType = MachO.CpuType.byId(cputype)
        fun cpusubtype(): Long = cpusubtype
        fun offset(): Long = offset
        fun size(): Long = size
        fun align(): Long = align

        /** The slice, read on first use. */
        fun `object`(): MachO = slice

        private val slice by lazy {
            val pos = io.pos()
            try {
                io.seek(offset)
                MachO(ByteBufferKaitaiStream(io.readBytes(size)))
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

    private val nfatArch = io.readU4be()
    private val fatArchs = List(nfatArch.toInt()) { FatArch(io) }

    fun nfatArch(): Long = nfatArch
    fun fatArchs(): List<FatArch> = fatArchs

    companion object {
        val FAT_MAGIC = byteArrayOf(0xca.toByte(), 0xfe.toByte(), 0xba.toByte(), 0xbe.toByte())
    }
}
