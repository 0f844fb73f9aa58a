package io.ellarix.gradle.report

/** Keeps the first consumer API report, replaced once by the first successful one. */
class ConsumerReportAccumulator {
    private var content: String? = null
    private var hasSuccess = false

    fun record(reportContent: String, isSuccess: Boolean) {
        // The first report is kept. A later one replaces it only while none has succeeded and the
        // new one succeeds.
        val shouldReplace = content == null || (!hasSuccess && isSuccess)
        if (!shouldReplace) return

        content = reportContent
        hasSuccess = isSuccess
    }

    val current: String?
        get() = content
}
