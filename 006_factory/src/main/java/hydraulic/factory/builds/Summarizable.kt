package hydraulic.factory.builds

/** Something that can describe its current state as text, e.g. a fingerprint of its output, for use in cache keys. */
interface Summarizable {
    /**
     * The text ends up in cache keys, so equal states should give equal text.
     */
    fun summarize(): String
}
