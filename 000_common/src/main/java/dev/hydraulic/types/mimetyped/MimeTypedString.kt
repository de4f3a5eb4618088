package dev.hydraulic.types.mimetyped

/** Text together with the MIME type it is written in; it prints as the text itself. */
data class MimeTypedString(val mimeType: String, val content: String) {
    /**
     * Prints the content alone, so the MIME type is lost in string templates.
     */
    override fun toString() = content

    companion object {
        @JvmStatic
        fun markdown(content: String) = MimeTypedString("text/markdown", content)
    }
}
