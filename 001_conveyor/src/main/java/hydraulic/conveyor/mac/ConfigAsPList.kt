/*
 * Turns a config object into the text of an Apple XML property list: a fixed header, then a
 * recursive walk of the value tree in which each nesting level is indented one step further.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

/** Writes config objects as Apple XML property lists (`Info.plist`). */
object ConfigAsPList {
    /** [config] as a complete plist document, nested elements indented by [indent] spaces. */
    fun asApplePList(config: ConfigObject, indent: Int): String = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">""")
        appendLine("""<plist version="1.0">""")
        write(config, 0, indent)
        appendLine("</plist>")
    }

    /**
     * A dict's keys sit one step deeper than the dict, at the same depth as their values; with
     * indent 2, `{a=1.5}` gives `<dict>`, `  <key>a</key>`, `  <real>1.5</real>`, `</dict>`.
     */
    private fun StringBuilder.write(value: ConfigValue, depth: Int, indent: Int) {
        val pad = " ".repeat(depth * indent)
        when (value.valueType()) {
            ConfigValueType.OBJECT -> {
                appendLine("$pad<dict>")
                // Keys are sorted, so the same config always yields the same text.
                for ((k, v) in (value as ConfigObject).entries.sortedBy { it.key }) {
                    appendLine("$pad${" ".repeat(indent)}<key>${escape(k)}</key>")
                    write(v, depth + 1, indent)
                }
                appendLine("$pad</dict>")
            }
            ConfigValueType.LIST -> {
                appendLine("$pad<array>")
                for (v in value as ConfigList) write(v, depth + 1, indent)
                appendLine("$pad</array>")
            }
            ConfigValueType.BOOLEAN -> appendLine("$pad<${value.unwrapped()}/>")
            ConfigValueType.NUMBER -> {
                val n = value.unwrapped() as Number
                // Doubles and floats become `<real>`; all other numbers, such as integers and
                // longs, become `<integer>`.
                appendLine(if (n is Double || n is Float) "$pad<real>$n</real>" else "$pad<integer>$n</integer>")
            }
            // Null is written as an empty string.
            ConfigValueType.NULL -> appendLine("$pad<string></string>")
            ConfigValueType.STRING -> appendLine("$pad<string>${escape(value.unwrapped() as String)}</string>")
        }
    }

    /**
     * `&` is replaced first; if it were replaced later, it would also rewrite the `&` in `&lt;`
     * and `&gt;`.
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
