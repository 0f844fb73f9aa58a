package io.ellarix.gradle.report

import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Gradle build service that aggregates warnings/errors
 * and prints a summary on build completion.
 */
abstract class EllarixBuildReportService :
    BuildService<EllarixBuildReportService.Params>, AutoCloseable {

    interface Params : BuildServiceParameters {
        val rootProjectDir: Property<String>
    }

    companion object {
        const val SERVICE_NAME = "io.ellarix.buildReport"
    }

    private val collector = BuildReportCollector()
    private val reportAccumulator = ConsumerReportAccumulator()

    @Synchronized
    fun recordWarning(message: String) {
        collector.recordWarning(message)
    }

    @Synchronized
    fun recordError(message: String) {
        collector.recordError(message)
    }

    /**
     * Record a consumer API build report. The final output to stdout is resolved in close():
     * - Consumer report recorded → print it (a successful report replaces an earlier failed one)
     * - No consumer report + has issues → print the local warning banner
     * - No consumer report + no issues → print nothing (clean build)
     */
    @Synchronized
    internal fun recordConsumerApiReport(content: String, isSuccess: Boolean) {
        reportAccumulator.record(content, isSuccess)
    }

    internal fun getTotalWarnings(): Int = collector.totalWarnings

    internal fun getTotalErrors(): Int = collector.totalErrors

    @Synchronized
    override fun close() {
        val output = buildFinalOutput(reportAccumulator, collector)

        if (output != null) {
            print(output)
            // Flush so the summary is fully written to stdout before close returns.
            System.out.flush()
        }

        // A clean build writes no report file. A build with issues writes one only if a root
        // directory was configured.
        if (collector.hasIssues) {
            parameters.rootProjectDir.orNull?.let { rootDir ->
                collector.writeReportFile(rootDir)
            }
        }
    }
}
