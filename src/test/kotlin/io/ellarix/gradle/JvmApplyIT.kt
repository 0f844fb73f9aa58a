/*
 * Integration tests of the plugin on the jvm-app sample. They cover what the plugin adds to a
 * Kotlin JVM build with Compose, its check on the run task, and how it handles SDK dependency
 * resolution under strict settings. Each test edits build.gradle or source files, reruns tasks,
 * and reads the printed output or the files written under build.
 */
package io.ellarix.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JvmApplyIT {
    @TempDir
    lateinit var tempDir: File

    @Test
    fun `on a kotlin jvm module with Compose the plugin adds its compiler plugin and the Compose SDK`() {
        SampleBuild("jvm-app", tempDir).use { build ->
            assertEquals(0, build.run("printBuildSetup"), build.printed)
            val setup = build.file("build/build-setup.txt").readLines()
            // single fails unless exactly one -Xplugin argument was printed, and the path after
            // '=' must point to a jar file.
            val pluginJar = File(setup.single { it.startsWith("compilerArg -Xplugin=") }.substringAfter('='))
            assertTrue(pluginJar.isFile && pluginJar.name.endsWith(".jar"), setup.toString())
            // The instrumentation mode option must reach the compiler plugin as true.
            assertTrue("compilerArg plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=true" in setup, setup.toString())
            // Exactly one io.ellarix implementation dependency may be added, and it must be the
            // Compose SDK at 2.2.4.
            assertEquals(listOf("implementation io.ellarix:ellarix-sdk-compose:2.2.4"), setup.filter { it.startsWith("implementation io.ellarix") })
        }
    }

    @Test
    fun `with the application plugin, run fails before launch on a hand-written initKoinEllarix bootstrap`() {
        SampleBuild("jvm-app", tempDir).use { build ->
            val script = build.file("build.gradle")
            // Inserts the application plugin just before the ellarix plugin line.
            script.writeText(script.readText().replace("apply plugin: 'io.ellarix", "apply plugin: 'application'\napply plugin: 'io.ellarix"))
            // The runner launches no app: only the plugin's action in run.
            assertEquals(0, build.run("--actions-of=io.ellarix.gradle", "run"), build.printed)

            // Only the file's path and presence matter here. It holds just a package line.
            val bootstrap = build.file("src/main/kotlin/demo/init/initKoinEllarix.kt")
            bootstrap.parentFile.mkdirs()
            bootstrap.writeText("package demo.init\n")
            assertEquals(1, build.run("--actions-of=io.ellarix.gradle", "run"), build.printed)
            // The message must name the required bootstrap and the file's absolute path.
            assertTrue(build.printed.contains("Generated apps JVM runtime must use EllarixModule.startKoin.\n\nFound: ${bootstrap.absolutePath}"), build.printed)
        }
    }

    @Test
    fun `the SDK dependencies resolve through the runtime capability rule, with strict proof and the doctor`() {
        SampleBuild("jvm-app", tempDir).use { build ->
            val script = build.file("build.gradle")
            // Removes the Compose compiler plugin and adds two runtimeOnly versions of the Compose
            // SDK. It also turns on strict sync with proof required, and registers resolveRuntime
            // to write out the resolved runtime components.
            script.writeText(
                script.readText().replace("apply plugin: 'org.jetbrains.kotlin.plugin.compose'\n", "") + """
                dependencies {
                    runtimeOnly 'io.ellarix:ellarix-sdk-compose:2.2.4'
                    runtimeOnly 'io.ellarix:ellarix-sdk-compose:2.0.0'
                }
                ellarix {
                    dependencySyncMode = io.ellarix.gradle.ext.EllarixDependencySyncMode.STRICT
                    strictRequiresResolutionProof = true
                    dependencyAutoRemediation = false
                    dependencyDoctorMode = io.ellarix.gradle.ext.EllarixDependencyDoctorMode.RESOLVED
                }
                tasks.register('resolveRuntime') {
                    doLast { file('build/resolved.txt').text = configurations.runtimeClasspath.incoming.resolutionResult.allComponents*.moduleVersion.join('\n') }
                }
                """.trimIndent(),
            )
            // Strict mode wants proof from a resolved configuration, and nothing was resolved.
            assertEquals(1, build.run("ellarixVerifyResolvedDependencies"), build.printed)
            assertTrue(build.printed.contains("no targeted configuration was resolved"), build.printed)

            // Running resolveRuntime in the same invocation resolves runtimeClasspath, so this
            // time a targeted configuration has been resolved for the strict check.
            assertEquals(0, build.run("printBuildSetup", "resolveRuntime", "ellarixVerifyResolvedDependencies", "ellarixDependencyDoctor"), build.printed)
            // Without the Compose plugin, the plain SDK is added at the same version.
            assertTrue("implementation io.ellarix:ellarix-sdk:2.2.4" in build.file("build/build-setup.txt").readLines())
            // Both SDK modules give the runtime capability: the Compose one wins the conflict.
            val resolved = build.file("build/resolved.txt").readLines()
            assertTrue("io.ellarix:ellarix-sdk-compose:2.2.4" in resolved, resolved.toString())
            // No plain SDK component may remain after the conflict.
            assertFalse(resolved.any { it.startsWith("io.ellarix:ellarix-sdk:") }, resolved.toString())
            // The declared drift is reported by the sync; the doctor, in the extension's RESOLVED mode, leaves it.
            val report = build.file("build/reports/ellarix/build-report.txt").readText()
            assertTrue(report.contains("DEPENDENCY-SYNC [DECLARED_WARNING] Configuration 'runtimeOnly' has version drift"), report)
            // The doctor must add no entry of this kind for the same drift.
            assertFalse(report.contains("DEPENDENCY-DOCTOR [DECLARED_WARNING]"), report)
        }
    }
}
