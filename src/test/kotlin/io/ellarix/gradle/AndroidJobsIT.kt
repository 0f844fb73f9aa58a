/*
 * Integration tests that drive the android-app sample build under a temporary directory. They
 * check exit codes, the order of task lines in the printed output, and the files the plugin
 * writes. Each test runs inside SampleBuild.use, so the build is closed even when an assertion
 * fails. Several tests rerun the same build after changing an input, to check that the change
 * turns success into failure.
 */
package io.ellarix.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.UUID

/** The Android jobs on the sample example/android-app, run with the real Android Gradle plugin. */
class AndroidJobsIT {
    /**
     * JUnit gives each test its own directory, so tests never see each other's files.
     */
    @TempDir
    lateinit var tempDir: File

    /** AGP's own task actions need an Android SDK: only the plugin's run in AGP's tasks. */
    private val pluginActions = "--actions-of=io.ellarix.gradle"

    /** The warnings the plugin gives when generated sources could not be attached. */
    private val notAttached = Regex("generated[- ](source|Ellarix)")

    /**
     * The generated config sits in a folder per source set, so each variant, or a library's main
     * set, has its own file.
     */
    private fun SampleBuild.generatedConfig(sourceSet: String) =
        file("build/generated/ellarix/$sourceSet/kotlin/io/ellarix/generated/EllarixGeneratedConfig.kt").readText()

    /**
     * The report text is also passed as the failure message, so the whole report shows when a
     * check fails.
     */
    private fun SampleBuild.report() = file("build/reports/ellarix/build-report.txt").readText()

    @Test
    fun `generateEllarixConfig writes each variant's key and attaches it to the variant`() {
        SampleBuild("android-app", tempDir).use { build ->
            assertEquals(0, build.run(pluginActions, "generateEllarixConfig"), build.printed)
            // Each flavor gets its own appId, which shows the config is written per variant and
            // not shared.
            assertTrue(build.generatedConfig("freeRelease").contains("public val appId: String? = \"android-app-free\""))
            assertTrue(build.generatedConfig("paidDebug").contains("public val appId: String? = \"android-app-paid\""))
            // No warning about unattached generated sources may appear in the report.
            assertFalse(notAttached.containsMatchIn(build.report()), build.report())
        }
    }

    @Test
    fun `generateEllarixConfig of an Android library writes one config for the main source set`() {
        SampleBuild("android-app", tempDir).use { build ->
            val script = build.file("build.gradle")
            // Drops every line naming applicationId, versionCode or versionName and switches the
            // plugin id, which turns the sample into a library module.
            script.writeText(
                script.readLines().filterNot { Regex("applicationId|versionCode|versionName").containsMatchIn(it) }
                    .joinToString("\n").replace("com.android.application", "com.android.library"),
            )
            // Unlike the other runs, this one passes no action filter.
            assertEquals(0, build.run("generateEllarixConfig"), build.printed)
            // No variant-named config task may appear, because a library gets a single config for
            // its main source set.
            assertFalse(build.printed.contains("generateEllarixConfigFreeRelease"), build.printed)
            // The main config still carries the android-app-free appId.
            assertTrue(build.generatedConfig("main").contains("public val appId: String? = \"android-app-free\""))
            assertFalse(notAttached.containsMatchIn(build.report()), build.report())
        }
    }

    @Test
    fun `minifyWithR8 appends the variant's build id to its mapping file`() {
        SampleBuild("android-app", tempDir).use { build ->
            assertEquals(0, build.run(pluginActions, "generateEllarixBuildIdFreeRelease", "minifyFreeReleaseWithR8"), build.printed)
            // The id is trimmed here, while the copy next to the mapping is compared untrimmed
            // below.
            val buildId = build.file("build/ellarix/freeRelease/ellarix-build-id.txt").readText().trim()
            // This throws, and so fails the test, unless the id parses as a UUID.
            UUID.fromString(buildId)
            val mapping = build.file("build/outputs/mapping/freeRelease/mapping.txt").readLines()
            // The build id comment must be the very last line of the mapping file.
            assertEquals("# ellarix_build_id: $buildId", mapping.last())
            // The copy is compared without trimming, so the file must hold the id alone with
            // nothing after it.
            assertEquals(buildId, build.file("build/outputs/mapping/freeRelease/ellarix-build-id.txt").readText())
        }
    }

    @Test
    fun `assemble is followed by the mapping upload and the build report, and a refused key fails the upload`() {
        SampleBuild("android-app", tempDir).use { build ->
            assertEquals(0, build.run(pluginActions, "assembleFreeRelease"), build.printed)
            val printed = build.printed
            val assembled = printed.indexOf("> Task :assembleFreeRelease")
            // Order is checked by position in the printed output: the upload line must come after
            // the assemble line.
            assertTrue(assembled >= 0 && printed.indexOf("> Task :uploadMappingFileFreeRelease EXECUTED") > assembled, printed)
            assertTrue(printed.indexOf("> Task :ellarixBuildReportFreeRelease EXECUTED") > assembled, printed)
            // single fails unless exactly one upload reached the server.
            val upload = build.server.received.single()
            assertEquals("1.0.0", upload.fields["version"])
            assertEquals(build.file("build/ellarix/freeRelease/ellarix-build-id.txt").readText().trim(), upload.fields["buildId"])
            // After it runs, the report task leaves a throttle marker file named after itself.
            assertTrue(build.file("build/ellarix/build-report-throttle-ellarixBuildReportFreeRelease.marker").isFile)

            // The paid flavor's key is not the one the stand-in accepts.
            assertEquals(1, build.run(pluginActions, "uploadMappingFilePaidRelease"), build.printed)
            // A refused key fails the upload task itself and prints an authentication message.
            assertTrue(build.printed.contains("> Task :uploadMappingFilePaidRelease FAILED"), build.printed)
            assertTrue(build.printed.contains("Authentication failed. Check API key"), build.printed)
        }
    }

    @Test
    fun `the resource task fails when its outputs hold ellarix properties`() {
        SampleBuild("android-app", tempDir).use { build ->
            assertEquals(0, build.run(pluginActions, "processFreeReleaseResources"), build.printed)

            val packaged = build.file("build/intermediates/linked_resources_binary_format/freeRelease/processFreeReleaseResources/assets/ellarix.properties")
            packaged.parentFile.mkdirs()
            // An empty file is enough, because its presence in the task's output folder makes the
            // next run fail.
            packaged.writeText("")
            assertEquals(1, build.run(pluginActions, "processFreeReleaseResources"), build.printed)
            // The message must give the offending file's absolute path after a blank line.
            assertTrue(build.printed.contains("Generated apps must not package ellarix.properties.\n\nFound: ${packaged.absolutePath}"), build.printed)
        }
    }

    @Test
    fun `ellarixVerifyGeneratedConfigOwnership runs before preBuild and counts the Android library module`() {
        SampleBuild("android-app", tempDir).use { build ->
            assertEquals(0, build.run(pluginActions, "preBuild"), build.printed)
            val verified = build.printed.indexOf("> Task :ellarixVerifyGeneratedConfigOwnership EXECUTED")
            // The verify task's line must come before preBuild's line, which means it runs first.
            assertTrue(verified >= 0 && build.printed.indexOf("> Task :preBuild") > verified, build.printed)

            // Copying ellarix.json into the core module puts two modules with the file on the
            // runtime classpath.
            build.file("ellarix.json").copyTo(build.file("core/ellarix.json"))
            assertEquals(1, build.run(pluginActions, "preBuild"), build.printed)
            // The root project is listed as a lone colon, followed by :core.
            assertTrue(build.printed.contains("multiple modules on its runtime classpath each contain ellarix.json:\n    :\n    :core"), build.printed)
        }
    }
}
