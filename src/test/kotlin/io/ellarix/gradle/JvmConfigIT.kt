/*
 * Runs generateEllarixConfig on the jvm-app sample and checks that the generated Kotlin source
 * holds the sample's appId and its encoded version. It then truncates ellarix.json into invalid
 * JSON and expects exit code 1 with the task shown as FAILED. Both runs share one SampleBuild, so
 * printed holds the output of both.
 */
package io.ellarix.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JvmConfigIT {
    @TempDir
    lateinit var tempDir: File

    @Test
    fun `generateEllarixConfig writes the config of the selected key and fails on a malformed file`() {
        SampleBuild("jvm-app", tempDir).use { build ->
            assertEquals(0, build.run("generateEllarixConfig"), build.printed)
            // single() fails if the generated file is missing or appears more than once anywhere
            // under the sample.
            val generated = build.dir.walk().single { it.name == "EllarixGeneratedConfig.kt" }.readText()
            assertTrue(generated.contains("public val appId: String? = \"jvm-app\""), generated)
            // The extension's versionName 1.0.0, as the generated config encodes it.
            assertTrue(generated.contains("_v: ByteArray = byteArrayOf(122, 101, 123, 101, 123)"), generated)

            // The JSON stops in the middle of the first key object.
            build.file("ellarix.json").writeText("{ \"keys\": [ { \"appId\": ")
            assertEquals(1, build.run("generateEllarixConfig"), build.printed)
            assertTrue(build.printed.contains("> Task :generateEllarixConfig FAILED"), build.printed)
        }
    }
}
