/*
 * Picks the final build-report text: the consumer report plus any local summary, otherwise a
 * banner of local issues, otherwise nothing.
 */
@file:JvmName("EllarixBuildReportServiceKt")

package io.ellarix.gradle.report

/**
 * Returns null only when no consumer report was recorded and the collector has no issues.
 */
internal fun buildFinalOutput(
    reportAccumulator: ConsumerReportAccumulator,
    collector: BuildReportCollector,
): String? =
    reportAccumulator.current?.let { report ->
        // Append the compact summary of locally collected issues, if any.
        val doctorCompact = collector.generateCompactSummary()
        // Example: report R with summary S gives R, a newline, then S. Once a report exists, the
        // collector's banner is never used.
        if (doctorCompact != null) "$report\n$doctorCompact" else report
    } ?: if (collector.hasIssues) collector.generateBanner() else null
