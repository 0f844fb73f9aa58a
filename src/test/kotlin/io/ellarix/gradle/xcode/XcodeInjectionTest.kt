/*
 * Tests SetupXcodeDsymTask and IosInfoPlistVersionValueSource against files written under a
 * temporary root. The first test writes a minimal pbxproj whose one target runs embedAndSign for
 * shared, then runs the task three times: once to inject, once to show a rerun changes nothing,
 * and once to repair a phase that names another module. The second test writes Info.plist files in
 * several places and reads the version through a Gradle provider, expecting one version or a
 * conflict.
 */
package io.ellarix.gradle.xcode

import io.ellarix.gradle.task.SetupXcodeDsymTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class XcodeInjectionTest {
    @TempDir
    lateinit var root: File

    /**
     * lazy is needed because JUnit sets root only after the instance is constructed.
     */
    private val pbxproj by lazy { File(root, "iosApp/iosApp.xcodeproj/project.pbxproj") }

    /**
     * Only phases named Ellarix Dsym are kept, and single() later requires exactly one.
     */
    private fun ellarixScripts() = PbxprojStructuralParser.findShellScriptEntries(pbxproj.readText())
        .filter { it.name == "Ellarix Dsym" }

    @Test
    fun `setup finds the project by its embedAndSign module, injects one phase, then keeps or repairs it`() {
        pbxproj.parentFile.mkdirs()
        pbxproj.writeText(SAMPLE_PBXPROJ)
        val project = ProjectBuilder.builder().withProjectDir(root).build()
        // Backups are off so no copy is written beside the project, and the marker goes under
        // root/build.
        val task = project.tasks.register("setupEllarixXcode", SetupXcodeDsymTask::class.java) {
            ellarixModule.set(":shared")
            backupEnabled.set(false)
            rootDir.set(root)
            markerFile.set(File(root, "build/xcode-marker"))
        }.get()

        // execute() is called directly, without a Gradle run.
        task.execute()
        val script = ellarixScripts().single()
        assertEquals(10, script.extractScriptVersion())
        assertEquals(":shared", script.extractModule())
        assertTrue(script.shellScript!!.contains("cd \"\$SRCROOT/..\"\n"), script.shellScript)
        val target = PbxprojStructuralParser.findTargetEntries(pbxproj.readText()).single()
        // The new phase is appended after the existing embed phase in the target's buildPhases.
        assertEquals(listOf(EMBED_PHASE, script.uuid), target.buildPhases)
        assertTrue(File(root, "build/xcode-marker").readText().contains("status=configured"))

        val injected = pbxproj.readText()
        task.execute()
        assertEquals(injected, pbxproj.readText())

        // The phase is edited to name :old; the task rewrites it in place to :shared, which gives
        // back the identical file with still one phase.
        pbxproj.writeText(injected.replace("':shared:uploadDsymFile'", "':old:uploadDsymFile'"))
        task.execute()
        assertEquals(":shared", ellarixScripts().single().extractModule())
        assertEquals(injected, pbxproj.readText())
    }

    @Test
    fun `Info plist version skips build settings and build output, and refuses conflicting versions`() {
        fun plist(path: String, version: String) = File(root, path).apply { parentFile.mkdirs() }
            .writeText("<dict>\n\t<key>CFBundleShortVersionString</key>\n\t<string>$version</string>\n</dict>\n")
        // The Widget plist holds a build-setting placeholder and the dSYM plist lies under build,
        // so 1.4.2 is the only version read.
        plist("iosApp/iosApp/Info.plist", "1.4.2")
        plist("iosApp/Widget/Info.plist", "\$(MARKETING_VERSION)")
        plist("iosApp/build/iosApp.app.dSYM/Contents/Info.plist", "0.9")
        val project = ProjectBuilder.builder().withProjectDir(root).build()
        fun version() = project.providers.of(IosInfoPlistVersionValueSource::class.java) {
            parameters.rootProjectDir.set(root)
        }.orNull
        assertEquals("1.4.2", version())

        // A second concrete version outside iosApp makes reading the provider throw.
        plist("other/Info.plist", "2.0")
        assertThrows<PlistVersionConflictException> { version() }
    }

    private companion object {
        /**
         * This UUID is both the shell phase's own key and its entry in the target's buildPhases.
         */
        const val EMBED_PHASE = "F36B1CEB2AD83DDC00CB74D5"
        /**
         * The ${'$'} expressions put a literal dollar sign into the raw string, where a bare $
         * would start a template. The content is a minimal pbxproj with one native target and its
         * one shell phase.
         */
        val SAMPLE_PBXPROJ = """
            // !${'$'}*UTF8*${'$'}!
            {
            	objects = {

            /* Begin PBXNativeTarget section */
            		7555FF7A242A565900829871 /* iosApp */ = {
            			isa = PBXNativeTarget;
            			buildPhases = (
            				$EMBED_PHASE /* Compile Kotlin Framework */,
            			);
            			name = iosApp;
            			productType = "com.apple.product-type.application";
            		};
            /* End PBXNativeTarget section */

            /* Begin PBXShellScriptBuildPhase section */
            		$EMBED_PHASE /* Compile Kotlin Framework */ = {
            			isa = PBXShellScriptBuildPhase;
            			name = "Compile Kotlin Framework";
            			runOnlyForDeploymentPostprocessing = 0;
            			shellPath = /bin/sh;
            			shellScript = "cd \"${'$'}SRCROOT/..\"\n./gradlew shared:embedAndSignAppleFrameworkForXcode\n";
            		};
            /* End PBXShellScriptBuildPhase section */
            	};
            }
        """.trimIndent()
    }
}
