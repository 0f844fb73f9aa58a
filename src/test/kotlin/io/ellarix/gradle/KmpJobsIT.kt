/*
 * Runs the plugin's multiplatform jobs on the kmp-app sample: the common config built from the iOS
 * Info.plist version, the Android variant config and monitoring bridge, Xcode dSYM phase
 * injection, and dSYM uploads. The Xcode and dSYM steps run inside onMacOs, which sets the os.name
 * property only while its block runs. The upload test writes a minimal Mach-O dSYM between two
 * uploads, then lists with tar the two archives the server received, to show that each bundle is
 * sent only once.
 */
package io.ellarix.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HexFormat

class KmpJobsIT {
    @TempDir
    lateinit var tempDir: File

    /**
     * This is the root of the shared module's generated sources, relative to the sample directory.
     */
    private val generated = "shared/build/generated/ellarix"

    @Test
    fun `generateEllarixConfig writes the commonMain config with the version of the iOS Info plist`() {
        SampleBuild("kmp-app", tempDir).use { build ->
            assertEquals(0, build.run("generateEllarixConfig"), build.printed)
            val config = build.file("$generated/commonMain/kotlin/io/ellarix/generated/EllarixGeneratedConfig.kt").readText()
            assertTrue(config.contains("public val appId: String? = \"kmp-app\""), config)
            // iosApp/Info.plist's 1.3.0, as the generated config encodes it.
            assertTrue(config.contains("_v: ByteArray = byteArrayOf(122, 101, 120, 101, 123)"), config)
        }
    }

    @Test
    fun `the KMP Android app gets its variant config and monitoring bridge`() {
        SampleBuild("kmp-app", tempDir).use { build ->
            assertEquals(0, build.run("generateEllarixVariantConfigRelease", "generateEllarixAndroidMonitoringBridge"), build.printed)
            // The variant task writes the build id to this file, and the generated variant source
            // must carry the same value.
            val buildId = build.file("shared/build/ellarix/variant-release/ellarix-build-id.txt").readText().trim()
            val variant = build.file("$generated/variant-release/kotlin/io/ellarix/generated/EllarixVariantConfig.kt").readText()
            assertTrue(variant.contains("buildId = \"$buildId\"") && variant.contains("isMinified = false"), variant)
            val bridge = build.file("$generated/androidMain/kotlin/io/ellarix/generated/EllarixGeneratedAndroidMonitoring.kt").readText()
            assertTrue(bridge.contains("fun monitoring(application: Application"), bridge)
        }
    }

    @Test
    fun `setupEllarixXcode injects the shared module's dSYM phase once, and the warning tells when injection is off`() {
        SampleBuild("kmp-app", tempDir).use { build ->
            val pbxproj = build.file("iosApp/iosApp.xcodeproj/project.pbxproj")
            val original = pbxproj.readText()
            val settings = build.file("build.gradle").readText()
            onMacOs {
                // With injection turned off, warnEllarixXcodeScript only adds the missing-script
                // warning to the report and does not edit the project.
                build.file("build.gradle").appendText("ellarix { autoInjectXcodeScript = false }\n")
                assertEquals(0, build.run("warnEllarixXcodeScript"), build.printed)
                val report = build.file("build/reports/ellarix/build-report.txt").readText()
                assertTrue(report.contains("dSYM upload script not configured in Xcode project"), report)

                // Writing the saved build.gradle back turns injection on again for
                // setupEllarixXcode.
                build.file("build.gradle").writeText(settings)
                assertEquals(0, build.run("setupEllarixXcode"), build.printed)
                val injected = pbxproj.readText()
                assertTrue(injected.contains("name = \"Ellarix Dsym\";"), injected)
                assertTrue(injected.contains("./gradlew ':shared:uploadDsymFile' --dsymPath="), injected)
                // There must be exactly one backup, and it must hold the project file exactly as
                // it was before injection.
                assertEquals(original, pbxproj.parentFile.listFiles()!!.single { it.name.startsWith("project.pbxproj.backup-") }.readText())

                // A second setup run must leave the file identical, so the phase is injected only
                // once.
                assertEquals(0, build.run("setupEllarixXcode"), build.printed)
                assertEquals(injected, pbxproj.readText())
            }
            // printed collects the output of every run, so this check still works after the macOS
            // block has ended.
            assertTrue(build.printed.contains("> Task :shared:setupEllarixXcode EXECUTED"), build.printed)
        }
    }

    @Test
    fun `uploadDsymFile sends each dSYM bundle of the folder once`() {
        SampleBuild("kmp-app", tempDir).use { build ->
            // The sample's folder holds iosApp.app.dSYM; a framework's bundle comes after the first upload.
            val dsyms = build.file("dsyms")
            onMacOs {
                assertEquals(0, build.run("uploadDsymFile", "--dsymPath=$dsyms"), build.printed)
                // This bundle is added after the first upload, so the second upload should carry
                // only it and not iosApp.app.dSYM again.
                dsym(dsyms, "shared.framework.dSYM", "FEDCBA9876543210FEDCBA9876543210")
                assertEquals(0, build.run("uploadDsymFile", "--dsymPath=$dsyms"), build.printed)
            }
            // Destructuring takes the first two uploads the server received and throws if there
            // are fewer than two.
            val (first, second) = build.server.received
            assertEquals("1.3.0", first.fields["version"])
            assertTrue(tarEntries(first.file).any { it.endsWith("iosApp.app.dSYM/Contents/Resources/DWARF/iosApp") })
            val secondEntries = tarEntries(second.file)
            assertTrue(secondEntries.any { it.endsWith("shared.framework.dSYM/Contents/Resources/DWARF/shared") }, "$secondEntries")
            assertFalse(secondEntries.any { it.startsWith("iosApp.app.dSYM") }, "$secondEntries")
        }
    }

    /** Runs [block] as on macOS, where the Xcode and dSYM tasks run: HostOs reads os.name. */
    private fun onMacOs(block: () -> Unit) {
        // The real value is restored in finally, so later code sees the host's own OS name even if
        // the block fails.
        val hostName = System.getProperty("os.name")
        System.setProperty("os.name", "Mac OS X")
        try {
            block()
        } finally {
            System.setProperty("os.name", hostName)
        }
    }

    /**
     * A .dSYM bundle whose DWARF file is a 64-bit Mach-O (arm64, MH_DSYM) with one LC_UUID load
     * command: what `dwarfdump --uuid` reads.
     */
    private fun dsym(dir: File, bundle: String, uuid: String) {
        // The DWARF file is named after the bundle up to its first dot: for example,
        // shared.framework.dSYM gives DWARF/shared, the path checked in the upload test.
        val binary = File(dir, "$bundle/Contents/Resources/DWARF/${bundle.substringBefore('.')}")
        binary.parentFile.mkdirs()
        // The buffer is 56 bytes: eight four-byte header fields (32 bytes), then one 24-byte load
        // command made of two ints and the 16 bytes parsed from the 32 hex digits of uuid, all
        // little-endian.
        val macho = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0xfeedfacf.toInt()).putInt(0x0100000c).putInt(0).putInt(0xa)
            .putInt(1).putInt(24).putInt(0).putInt(0)
            .putInt(0x1b).putInt(24).put(HexFormat.of().parseHex(uuid))
        binary.writeBytes(macho.array())
    }

    private fun tarEntries(archive: File): List<String> {
        // tar -tzf lists the entries of a gzip-compressed tar archive, one per line.
        val process = ProcessBuilder("tar", "-tzf", archive.path).start()
        // The output is read to the end before waitFor, so a full pipe cannot stall tar.
        return process.inputStream.bufferedReader().readLines().also { process.waitFor() }
    }
}
