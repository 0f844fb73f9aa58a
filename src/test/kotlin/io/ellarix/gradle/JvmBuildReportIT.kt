/*
 * Checks in the jvm-app sample that the build report task runs right after assemble, and where its
 * outcome goes. The first assemble finds no mapping on the server, so it leaves a throttle marker
 * and writes no report file. A mapping is then uploaded with the plugin's own HTTP client and the
 * marker is deleted, so the next assemble fetches the report and prints it to System.out. A second
 * copy of the sample runs against a server that accepts only another key, and the resulting HTTP
 * 401 goes into the report file while the build still exits 0.
 */
package io.ellarix.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import io.ellarix.gradle.http.EllarixHttpClient
import io.ellarix.sdk.Compression
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.security.MessageDigest
import java.util.UUID

class JvmBuildReportIT {
    @TempDir
    lateinit var tempDir: File

    @Test
    fun `ellarixBuildReport runs after assemble and its failures go to the end-of-build report`() {
        SampleBuild("jvm-app", tempDir).use { build ->
            // The stand-in knows nothing of version 1.0.0: "no data yet" is shown, then throttled.
            assertEquals(0, build.run("assemble"), build.printed)
            // Both task lines must sit next to each other in the output, which shows the report
            // task ran straight after assemble.
            assertTrue(build.printed.contains("> Task :assemble UP-TO-DATE\n> Task :ellarixBuildReport EXECUTED"), build.printed)
            val marker = build.file("build/ellarix/build-report-throttle-ellarixBuildReport.marker").readLines()
            // The marker's first line holds the version and its third line holds the server URL;
            // the second line is not checked.
            assertEquals(listOf("1.0.0", build.server.url), listOf(marker[0], marker[2]))
            assertFalse(build.file("build/reports/ellarix/build-report.txt").exists())

            // Once the backend holds a mapping of 1.0.0 (sent by the plugin's own client), the
            // report is fetched and printed when the build ends.
            val mapping = build.file("build/mapping.txt").apply { writeText("a.B -> demo.Main:\n") }
            // The SHA-1 is taken over the uncompressed mapping, as lowercase hex with two digits
            // per byte, and is sent alongside the gzip file.
            val sha1 = MessageDigest.getInstance("SHA-1").digest(mapping.readBytes()).joinToString("") { "%02x".format(it) }
            val gzip = build.file("build/mapping.txt.gz").also { Compression.gzip(mapping.path, it.path) }
            EllarixHttpClient(build.server.url, "demo-api-key", "1.0.0").sendMapping(gzip, UUID.randomUUID().toString(), sha1)
            // The marker from the first run is deleted, so its throttle cannot also hold back this
            // run.
            build.file("build/ellarix/build-report-throttle-ellarixBuildReport.marker").delete()
            val stdout = System.out
            val printed = ByteArrayOutputStream()
            // The report is printed to the JVM's System.out rather than to the runner's stream, so
            // it is captured here; the finally block restores the stream even if the run throws.
            System.setOut(PrintStream(printed, true))
            try {
                assertEquals(0, build.run("assemble"), build.printed)
            } finally {
                System.setOut(stdout)
            }
            assertTrue(printed.toString().contains("Status: PASS"), printed.toString())
        }
        // Here the server's key is another-key, so the sample's own key is refused.
        SampleBuild("jvm-app", File(tempDir, "other-key"), apiKey = "another-key").use { build ->
            assertEquals(0, build.run("ellarixBuildReport"), build.printed)
            val report = build.file("build/reports/ellarix/build-report.txt").readText()
            assertTrue(report.contains("Build report failed: HTTP 401"), report)
        }
    }
}
