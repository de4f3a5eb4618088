/*
 * Callable object that maps a UTI string to its lowercase form, using the root locale.
 */
package hydraulic.conveyor.config.views

internal object FileAssociationConfigUtiLowercase : (String) -> String {
    override fun invoke(uti: String) = uti.lowercase()
}
