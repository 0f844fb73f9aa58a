/*
 * Exercises the jvm-multi sample, whose app and lib subprojects are set up by the settings plugin.
 * The ownership test takes app's ellarix.json away and then gives lib a copy with lib enabled, so
 * the verify task sees first no owner and then two owners on app's runtime classpath. The Compose
 * test applies the Compose compiler plugin to lib and expects app's check to succeed while a
 * warning naming lib is written into the root build report.
 */
package io.ellarix.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JvmMultiIT {
    @TempDir
    lateinit var tempDir: File

    @Test
    fun `the settings plugin applies the plugin to a kotlin jvm subproject`() {
        SampleBuild("jvm-multi", tempDir).use { build ->
            assertEquals(0, build.run(":app:generateEllarixConfig"), build.printed)
            // The generated source must land under app's own build directory; walk() searches the
            // package directories below it.
            assertTrue(build.file("app/build/generated/ellarix/main/kotlin").walk().any { it.name == "EllarixGeneratedConfig.kt" })
        }
    }

    @Test
    fun `ellarixVerifyGeneratedConfigOwnership passes with one owner and fails with none and with two`() {
        SampleBuild("jvm-multi", tempDir).use { build ->
            assertEquals(0, build.run(":app:ellarixVerifyGeneratedConfigOwnership"), build.printed)

            // Moving the file to the sample root leaves no module on app's classpath with an
            // ellarix.json.
            build.file("app/ellarix.json").renameTo(build.file("ellarix.json.off"))
            assertEquals(1, build.run(":app:ellarixVerifyGeneratedConfigOwnership"), build.printed)
            assertTrue(build.printed.contains(":app — ellarix.json not found"), build.printed)

            build.file("ellarix.json.off").renameTo(build.file("app/ellarix.json"))
            build.file("app/ellarix.json").copyTo(build.file("lib/ellarix.json"))
            val lib = build.file("lib/build.gradle")
            // Removing the enabled = false line that closes a block in lib's build.gradle makes
            // lib count, so app and lib now both carry ellarix.json.
            lib.writeText(lib.readText().replace("enabled = false\n}", "}"))
            assertEquals(1, build.run(":app:ellarixVerifyGeneratedConfigOwnership"), build.printed)
            assertTrue(build.printed.contains("multiple modules on its runtime classpath each contain ellarix.json:\n    :app\n    :lib"), build.printed)
        }
    }

    @Test
    fun `ellarixVerifyComposeInstrumentation warns into the build report of a Compose module left uninstrumented`() {
        SampleBuild("jvm-multi", tempDir).use { build ->
            val lib = build.file("lib/build.gradle")
            lib.writeText(lib.readText() + "\napply plugin: 'org.jetbrains.kotlin.plugin.compose'\n")
            // Exit code 0 shows that the missing-instrumentation finding is only a warning and
            // does not fail check.
            assertEquals(0, build.run(":app:check"), build.printed)
            val report = build.file("build/reports/ellarix/build-report.txt").readText()
            assertTrue(report.contains(":app depends on Compose-capable modules without active Ellarix Compose instrumentation: :lib"), report)
        }
    }
}
