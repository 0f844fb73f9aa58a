package io.ellarix.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JvmBuildReportIT {
    @TempDir
    lateinit var tempDir: File

    @Test
    fun `ellarixBuildReport runs after assemble and its failures go to the end-of-build report`() {
        SampleBuild("jvm-app", tempDir).use { build ->
            // The stand-in knows nothing of version 1.0.0: "no data yet" is shown, then throttled.
            assertEquals(0, build.run("assemble"), build.printed)
            assertTrue(build.printed.contains("> Task :assemble UP-TO-DATE\n> Task :ellarixBuildReport EXECUTED"), build.printed)
            val marker = build.file("build/ellarix/build-report-throttle-ellarixBuildReport.marker").readLines()
            assertEquals(listOf("1.0.0", build.server.url), listOf(marker[0], marker[2]))
            assertFalse(build.file("build/reports/ellarix/build-report.txt").exists())
        }
        SampleBuild("jvm-app", File(tempDir, "other-key"), apiKey = "another-key").use { build ->
            assertEquals(0, build.run("ellarixBuildReport"), build.printed)
            val report = build.file("build/reports/ellarix/build-report.txt").readText()
            assertTrue(report.contains("Build report failed: HTTP 401"), report)
        }
    }
}
