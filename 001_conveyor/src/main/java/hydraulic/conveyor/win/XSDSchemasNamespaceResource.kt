/*
 * Turns a "URI = path" line into a pair of that URI and the UTF-8 text of the XSD resource found
 * under XSDSchemas.resourcePath.
 */
package hydraulic.conveyor.win

import java.net.URI
import org.apache.commons.io.input.BOMInputStream

internal object XSDSchemasNamespaceResource : (String) -> Pair<URI, String> {
    override fun invoke(line: String): Pair<URI, String> {
        // Lines lacking " = " throw here; parts after a second separator are ignored.
        val (uri, xsdFilePathStr) = line.split(" = ")
        return URI(uri) to XSDSchemas::class.java
            .getResource("${XSDSchemas.resourcePath}/$xsdFilePathStr")!!
            .toURI().toURL().openStream().use {
                // Skips a leading byte order mark before decoding
                BOMInputStream(it)
                    .reader(Charsets.UTF_8)
                    .buffered()
                    .readText()
            }
    }
}
