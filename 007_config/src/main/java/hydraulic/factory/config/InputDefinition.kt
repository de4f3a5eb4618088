/*
 * Reads input entries from a Typesafe Config list into InputDefinition values and expands each one
 * into URIs. A string entry may use arrow syntax to name both a source and a destination. An
 * object entry supplies either a 'from' source or inline 'content', plus a destination, remap
 * lines, an extract count, HTTP headers and an optional flag. Inline content becomes a base64url
 * data: URL, so later code can handle it like any other URI.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.splitArrow
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import org.tinylog.kotlin.Logger

data class InputDefinition(val originalSpec: String, val origin: ConfigOrigin,
                           val to: String = "", val remapSpec: List<String>? = null,
                           val extractTimes: Int? = null,
                           val httpHeaders: Map<String, String> = mapOf(), val optional: Boolean = false
) {
  /**
   * For example, spec "a.zip", to "lib", optional and two remap lines print as "a.zip -> lib
   * (origin) (optional)" followed by one remap line per output line.
   */
  override fun toString() = buildString {
    append(originalSpec)
    if (to.isNotBlank()) {
      append(" -> ")
      append(to)
    }
    append(" ($origin)")
    if (optional)
      append(" (optional)")
    if (remapSpec != null && remapSpec.isNotEmpty()) {
      append('\n')
      for (spec in remapSpec) {
        append(spec).append('\n')
      }
    }
  }

  fun expandToURLs(alternateOrigin: Path?): List<URI> {
    val res = try {
      val filename = origin.filename()
      // Merged origins report a "merge of" description instead of a file name, so no directory can
      // be taken from them, and alternateOrigin is used instead, which may be null.
      val path = (if (filename == null || filename.startsWith("merge of")) null else Paths.get(filename).parent)
          ?: alternateOrigin

      UserInput.lazyInputToURLs(path, originalSpec)
    } catch (e: Exception) {
      Logger.error {
        "Unable to expand URI list to URLs.\n" +
            "origin: $origin\n" +
            "alternateOrigin: $alternateOrigin\n" +
            "originalSpec: $originalSpec"
      }
      // The context is logged first, and then the original exception is rethrown unchanged.
      throw e
    }

    for (uri in res) {
      UserError.verify(uri.scheme in SUPPORTED_URL_SCHEMES,
          "URL scheme ${uri.scheme} isn't in the supported set: ${ SUPPORTED_URL_SCHEMES.joinToString()}")
      if (uri.scheme == "data") {
        // A data: URL has no path segment to take a file name from, so the destination must be
        // given.
        UserError.verify(to != "", "A data: URL must specify the destination file, as no file name can be inferred.")
      }
    }

    return res
  }

  companion object {
    @JvmField val SUPPORTED_URL_SCHEMES = setOf("http", "https", "jar", "zip", "file", "jrt", "data", "task")

    /**
     * A NULL config value maps to null and is dropped, so an input can be blanked out by setting
     * it to null.
     */
    fun fromConfigValues(values: List<ConfigValue>) = values.mapNotNull(InputDefinition.Companion::fromConfigValue)
    /**
     * A missing key gives an empty list.
     */
    fun fromConfig(path: String, config: Config) = ConfigReaders.read<List<ConfigValue>?>(config, path)
        ?.let(::fromConfigValues) ?: emptyList()

    fun fromConfigValue(value: ConfigValue) = when {
        value.valueType() == ConfigValueType.STRING -> {
          val raw = (value.unwrapped() as String)
          val (spec, dest) = UserError.catch("Couldn't parse arrow syntax in input",
              IllegalArgumentException::class) {
            raw.splitArrow()
          }
          if (dest == null) {
            // Without an arrow the whole raw string is the spec and the destination stays blank.
            InputDefinition(raw, value.origin())
          } else {
            // Only one leading slash is dropped, so a destination of "/lib/a.jar" becomes
            // "lib/a.jar".
            InputDefinition(spec, value.origin(),
                if (dest.startsWith("/")) dest.drop(1) else dest)
          }
        }
        value.valueType() == ConfigValueType.OBJECT -> fromConfigObject(value)
        value.valueType() == ConfigValueType.NULL -> null
        else -> throw UserError("Inputs must be either strings or objects. If using '+=' make sure you don't write" +
            " 'inputs += [\"foo.com\"]', as that would try to add a list inside another list.")
      }

    private fun fromConfigObject(value: ConfigValue): InputDefinition {
      val view = InputConfigView((value as ConfigObject).toConfig())
      // An unresolved 'content' value is replaced by the literal placeholder instead of failing
      // here.
      val content = try {
        view.content
      } catch (e: ConfigException.NotResolved) {
        "<unresolved>"
      }
      // 'from' takes precedence, so 'content' is only read and encoded when 'from' is absent.
      val from = view.from ?: content
      ?.let {
        if (view.to == null)
          throw UserError("An input object with explicit content must have a 'to' field giving the file name.")
        "data:" + Base64.getUrlEncoder().encodeToString(it.toByteArray())
      } ?: throw UserError("An input object must have either a 'from' or 'content' key.")

      return InputDefinition(from, value.origin(), view.to ?: "", view.remap, view.extract, view.httpHeaders,
          view.optional)
    }

    private class InputConfigView(private val obj: Config) {
      val from = ConfigReaders.read<String>(obj, "from")
      // Read on each access, so an unresolved value only fails when it is used.
      val content
        get() = ConfigReaders.read<String>(obj, "content")
      val to = ConfigReaders.read<String>(obj, "to")
      val remap = ConfigReaders.read<List<String>>(obj, "remap")
      val extract = ConfigReaders.read<ConfigValue>(obj, "extract")
          ?.let {
            try {
              when {
                // true means 1 and false means 0, and a number is truncated, so 2.7 becomes 2.
                it.valueType() == ConfigValueType.BOOLEAN -> if (it.unwrapped() as Boolean) 1 else 0
                it.valueType() == ConfigValueType.NUMBER -> (it.unwrapped() as Number).toInt()
                else -> throw Exception("The extract property of an input must be a boolean or number.")
              }
            } catch (e: Exception) {
              // Any failure is reported as a bad value on the 'extract' key, with the original
              // exception kept as the cause.
              throw ConfigException.BadValue("extract", e.message ?: "extract failed validation (${e.javaClass.simpleName})", e)
            }
          }
      val httpHeaders = ConfigReaders.read<Map<String, String>>(obj, "http-headers") ?: mapOf()
      val optional = ConfigReaders.read<Boolean>(obj, "optional") ?: false
    }

  }
}
