package dev.hydraulic.progress.utils

import dev.hydraulic.progress.api.ProgressReport

/** A tracker that drops every report. */
object IgnoreProgress : ProgressReport.Tracker {
    /**
     * Stands in when a caller passes a null tracker, so reports need no null check.
     */
    override fun report(report: ProgressReport) {}
}
