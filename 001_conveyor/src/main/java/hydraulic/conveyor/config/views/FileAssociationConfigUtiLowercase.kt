package hydraulic.conveyor.config.views

/**
 * Converter that lowercases a String, e.g. "Public.PNG" to "public.png".
 */
internal object FileAssociationConfigUtiLowercase : (String) -> String {
    override fun invoke(p1: String) = p1.lowercase()
}
