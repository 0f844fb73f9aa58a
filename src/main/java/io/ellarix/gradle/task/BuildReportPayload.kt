package io.ellarix.gradle.task

/**
 * Classifies the build report consumer API response body:
 *
 * - [Valid] — body parsed into a report. Inspect [Valid.isSuccess] to
 *   branch on success vs. failure.
 * - [Unexpected] — body could not be parsed. The [Unexpected.reason] is
 *   human-readable; the caller decides how to surface it.
 */
sealed class BuildReportPayload {

    /**
     * The body was successfully parsed into a report. [isSuccess] indicates
     * whether the status indicates a passing build (PASS/SUCCESS) or a
     * failing one (anything else, including a missing status).
     */
    data class Valid(
        val isFail: Boolean,
        val body: String,
        val status: String?,
    ) : BuildReportPayload() {
        /**
         * Only an exact, case-sensitive PASS or SUCCESS counts. A null or lowercase status is a
         * failure. isFail is not consulted here.
         */
        val isSuccess: Boolean get() = status != null && status in SUCCESS_STATUSES
    }

    /**
     * The body could not be parsed into a report. [reason] is safe to log.
     */
    data class Unexpected(val reason: String) : BuildReportPayload()

    companion object {
        /**
         * Compared as-is with Valid.status, with no trimming or case folding.
         */
        val SUCCESS_STATUSES: Set<String> = setOf("PASS", "SUCCESS")
    }
}
