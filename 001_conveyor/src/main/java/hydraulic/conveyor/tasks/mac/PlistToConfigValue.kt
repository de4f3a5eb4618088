package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueFactory
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads an XML property list whose top element is a dictionary (such as an `Info.plist`) as a config object:
 * dictionaries become objects, arrays lists, and the scalar elements strings, numbers and booleans.
 */
fun plistToConfigValue(file: Path): ConfigObject {
    val factory = DocumentBuilderFactory.newInstance().apply {
        // The DOCTYPE names Apple's DTD by URL; it must not be fetched.
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    }
    // The document element wraps the plist, and its single child element is the top-level value.
    val root = factory.newDocumentBuilder().parse(file.toFile()).documentElement
    val top = root.elements().singleOrNull() ?: throw IllegalArgumentException("$file is not a property list with one top element")
    @Suppress("UNCHECKED_CAST")
    return ConfigValueFactory.fromMap(plistValue(top) as Map<String, Any>)
}

/**
 * Only element children are kept, which drops the whitespace text and comments between tags.
 */
private fun Element.elements(): List<Element> = (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }

/**
 * A dict's children alternate key and value, which chunked(2) pairs. An odd count leaves a
 * one-element chunk whose value read throws, and a repeated key keeps its last value.
 */
private fun plistValue(e: Element): Any = when (e.tagName) {
    "dict" -> e.elements().chunked(2).associate { (key, value) -> key.textContent to plistValue(value) }
    "array" -> e.elements().map(::plistValue)
    "integer" -> e.textContent.trim().toLong()
    "real" -> e.textContent.trim().toDouble()
    "true" -> true
    "false" -> false
    // string, date and (base64) data stay text.
    else -> e.textContent
}
