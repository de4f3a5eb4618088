package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import hydraulic.kotlin.utils.text.braceExpand
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.util.SortedSet
import java.util.TreeSet
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Reads config values as Java/Kotlin types: strings, numbers, booleans, [Path] (relative to the file the value came
 * from), [URI], [Duration], enums (by name, any case, `-` for `_`), the Typesafe value types, lists and sets of these,
 * maps with string keys, and classes with a constructor taking the sub-[Config] (the nested views).
 */
object ConfigReaders {
    /** Reads [path] as [type], or null if it is absent or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> read(config: Config, path: String, type: Type): T? {
        // getIsNull throws for an absent path, so hasPathOrNull must be checked first. An absent
        // key and an explicit null both read as null.
        if (!config.hasPathOrNull(path) || config.getIsNull(path)) return null
        return try {
            convert(config, path, type) as T
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException (such as an unknown enum name or an invalid path) is
            // wrapped. Config errors such as WrongType propagate unchanged.
            throw ConfigException.BadValue(config.getValue(path).origin(), path, e.message ?: "bad value", e)
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified T> read(config: Config, path: String): T? = read(config, path, typeOf<T>().javaType)

    /** A string value as a file path; a relative path is taken from the directory of the file the value came from. */
    fun getFilePath(value: ConfigValue): Path {
        // The value must be a string.
        val path = Path.of(value.unwrapped() as String)
        // A value with no file origin, such as one parsed from a string, is returned as written,
        // still relative.
        val from = value.origin().filename() ?: return path
        // E.g. `rel/file` from `/p/build.conf` becomes `/p/rel/file`. normalize folds `..`
        // segments.
        return if (path.isAbsolute) path else Path.of(from).toAbsolutePath().parent.resolve(path).normalize()
    }

    /** Removes each item named by an entry starting with [prefix] and the entry itself: `[a, b, -a]` → `[b]`. */
    fun applyItemRemovalsPrefixedWith(list: List<String>, prefix: String): List<String> {
        // Matching is exact and ignores order, so `[-a, a]` also gives `[]`. A prefixed entry is
        // never kept.
        val removals = list.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        return list.filter { !it.startsWith(prefix) && it !in removals }
    }

    /**
     * Each element is wrapped under a dummy key so the path-based [convert] can be reused. Null
     * elements stay null.
     */
    private fun element(value: ConfigValue, type: Type): Any? =
        if (value.valueType() == com.typesafe.config.ConfigValueType.NULL) null else convert(value.atKey("value"), "value", type)

    /**
     * Generic types are matched on their raw class. Type arguments only choose how elements are
     * converted.
     */
    private fun convert(config: Config, path: String, type: Type): Any? = when (type) {
        is WildcardType -> convert(config, path, type.upperBounds[0])
        is ParameterizedType -> {
            val raw = type.rawType as Class<*>
            val args = type.actualTypeArguments
            when {
                // Keys are kept as given; only values are converted, by the second type argument.
                Map::class.java.isAssignableFrom(raw) ->
                    config.getObject(path).entries.associate { (k, v) -> k to element(v, args[1]) }
                Collection::class.java.isAssignableFrom(raw) -> {
                    val items = config.getList(path).map { element(it, args[0]) }
                    when {
                        // SortedSet is tested before Set because every SortedSet is a Set. TreeSet
                        // needs comparable, non-null elements.
                        SortedSet::class.java.isAssignableFrom(raw) -> TreeSet(items)
                        // Keeps first-seen order and drops duplicates.
                        Set::class.java.isAssignableFrom(raw) -> LinkedHashSet(items)
                        else -> items
                    }
                }
                else -> convert(config, path, raw)
            }
        }
        is Class<*> -> when {
            type == String::class.java -> config.getString(path)
            // A reified Int can arrive as the primitive or the boxed class, so both are checked.
            type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType -> config.getInt(path)
            type == Long::class.javaObjectType || type == Long::class.javaPrimitiveType -> config.getLong(path)
            type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> config.getDouble(path)
            type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> config.getBoolean(path)
            // getString is called only so that a non-string value fails with WrongType before the
            // cast in getFilePath.
            type == Path::class.java -> getFilePath(config.getValue(path).also { config.getString(path) })
            type == URI::class.java -> URI(config.getString(path))
            type == Duration::class.java -> config.getDuration(path)
            type == Config::class.java -> config.getConfig(path)
            type == ConfigObject::class.java -> config.getObject(path)
            type == ConfigList::class.java -> config.getList(path)
            type == ConfigValue::class.java -> config.getValue(path)
            // Gives the plain Java value: a String, Number, Boolean, List or Map.
            type == Any::class.java -> config.getValue(path).unwrapped()
            type.isEnum -> {
                val text = config.getString(path)
                // Case is ignored and `_` equals `-`, so `milliseconds` matches MILLISECONDS.
                type.enumConstants.firstOrNull { (it as Enum<*>).name.replace('_', '-').equals(text.replace('_', '-'), ignoreCase = true) }
                    ?: throw IllegalArgumentException("$text is not one of: " + type.enumConstants.joinToString { (it as Enum<*>).name.lowercase().replace('_', '-') })
            }
            // A raw Collection or Map with no type arguments gets unconverted Java values.
            Collection::class.java.isAssignableFrom(type) -> config.getList(path).unwrapped()
            Map::class.java.isAssignableFrom(type) -> config.getObject(path).unwrapped()
            // A nested view's constructor may throw a config error of its own: pass it on unwrapped.
            else -> try { type.getConstructor(Config::class.java).newInstance(config.getConfig(path)) } catch (e: InvocationTargetException) { throw e.cause ?: e }
        }
        else -> throw IllegalArgumentException("Can't read config values as $type")
    }
}

/** Reads [path] as [type], or null if it is absent or null. */
fun <T> Config.read(path: String, type: Type): T? = ConfigReaders.read(this, path, type)

inline fun <reified T> Config.read(path: String): T? = ConfigReaders.read<T>(this, path)

/** A string value expanded by [braceExpand], e.g. `"{A,B}.java"` → `[A.java, B.java]`. */
fun Config.getBraceExpandedStringList(path: String): List<String> = braceExpand(getString(path))
