package hydraulic.conveyor.win

/** The XSD schemas of the Windows manifests, kept as resources. */
object XSDSchemas {
    /** The resource folder holding the schemas and their index. */
    const val resourcePath = "/hydraulic/conveyor/win/xsd"
}
