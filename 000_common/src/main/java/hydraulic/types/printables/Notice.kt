package hydraulic.types.printables

/** A message for the user, printed with `println`: its `toString` is the text, headed by its kind. */
sealed class Notice {
    class Warning(val message: String) : Notice() {
        /**
         * Headed with `Warning: `, so printing the notice labels the message.
         */
        override fun toString() = "Warning: $message"
    }
}
