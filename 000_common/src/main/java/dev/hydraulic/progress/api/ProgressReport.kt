package dev.hydraulic.progress.api

/**
 * One progress update: [message] with [completed] out of [expectedTotal] done, counted in [units]. An indeterminate
 * report has no known total ([expectedTotal] is -1).
 */
data class ProgressReport(
    val message: String,
    val expectedTotal: Long,
    val completed: Long,
    val units: Units = Units.NONE,
) {
    enum class Units { NONE, BYTES }

    fun withExpectedTotal(expectedTotal: Long) = copy(expectedTotal = expectedTotal)

    /**
     * Only the completed count moves. The message, total and units are kept, so a byte count stays
     * in BYTES.
     */
    fun withIncremented(amount: Long) = copy(completed = completed + amount)

    /** Receives progress reports. [close] is called when the work being reported on is over. */
    fun interface Tracker : AutoCloseable {
        fun report(report: ProgressReport)

        // Does nothing by default, so a tracker written as a lambda needs no cleanup.
        override fun close() {}
    }

    /** Something that can send its progress reports to a [Tracker]; returns itself. */
    interface Trackable {
        fun trackProgressWith(tracker: Tracker): Trackable
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(message: String, expectedTotal: Long, completed: Long = 0, units: Units = Units.NONE) =
            ProgressReport(message, expectedTotal, completed, units)

        @JvmStatic
        fun createIndeterminate(message: String) = ProgressReport(message, -1, 0)
    }
}
