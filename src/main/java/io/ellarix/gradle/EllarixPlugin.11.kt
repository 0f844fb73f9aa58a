package io.ellarix.gradle

import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.ext.EllarixExtensionConfiguration
import io.ellarix.gradle.internal.AndroidPluginKind
import io.ellarix.gradle.internal.AndroidVariantModel
import io.ellarix.gradle.internal.VariantIterator
import io.ellarix.gradle.internal.findAndroidExtension
import io.ellarix.gradle.internal.readProperty
import io.ellarix.gradle.internal.readStringProperty
import io.ellarix.gradle.internal.throwIfFatalGradleFailure
import io.ellarix.gradle.xcode.IosInfoPlistVersionValueSource
import io.ellarix.gradle.xcode.PlistVersionConflictException
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.VersionCatalogsExtension
import org.gradle.api.model.ObjectFactory

class EllarixPlugin : Plugin<Project> {

    private val compilerPluginWiring: CompilerPluginWiring =
        FreeCompilerArgsWiring()

    private fun Any.readNestedStringProperty(parentProperty: String, childProperty: String): String? {
        // Returns null when the parent property is absent, without reading the child.
        val parent = readProperty(parentProperty) ?: return null
        return parent.readStringProperty(childProperty)
    }

    private fun getVersionFromComposeResources(target: Project): String? {
        return try {
            val versionXmlFile = target.layout.projectDirectory
                .file("src/commonMain/composeResources/values/version.xml")
                .asFile

            if (versionXmlFile.exists()) {
                val content = versionXmlFile.readText()
                // Captures the text after the app_version opening tag up to the first '<' or '('.
                // For example, "1.4.2 (build 7)</string>" gives "1.4.2 " and trims to "1.4.2". A
                // blank capture yields null.
                val versionRegex = """<string name="app_version">([^<(]+)""".toRegex()
                val match = versionRegex.find(content)
                match?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        } catch (e: Exception) {
            // Unreadable or malformed resource files are logged at debug level and treated as
            // having no version.
            LOGGER.debug("Could not read version from compose resources: ${e}")
            null
        }
    }

    private fun getVersionFromAnyAndroidAppModule(target: Project): String? {
        return try {
            val foundVersions = mutableMapOf<String, String>()

            target.rootProject.subprojects.forEach { subproject ->
                try {
                    // Only modules with an application-kind Android extension are considered;
                    // library modules are skipped.
                    val android = subproject.findAndroidExtension(AndroidPluginKind.APPLICATION)
                        ?: return@forEach

                    val version = android.readProperty("defaultConfig").readStringProperty("versionName")?.takeIf { it.isNotBlank() }

                    if (version != null) {
                        foundVersions[subproject.name] = version
                        LOGGER.debug("[Ellarix] Found Android app module: ${subproject.name} with version: $version")
                    }
                } catch (e: Exception) {
                    LOGGER.debug("[Ellarix] Could not check module ${subproject.name}: ${e.toString()}")
                }
            }

            if (foundVersions.isEmpty()) {
                return null
            }

            // Modules that share a version collapse to one entry here. Only genuinely different
            // values reach the multi-version branch.
            val uniqueVersions = foundVersions.values.toSet()

            if (uniqueVersions.size > 1) {
                val versionList = foundVersions.entries.joinToString("\n") { "  - ${it.key}: ${it.value}" }
                throw IllegalStateException("""
                    Multiple Android app modules found with different versions:
                    $versionList

                    Please explicitly specify the version in your ellarix configuration:

                    ellarix {
                        versionName = "your-version-here"
                    }
                    """.trimIndent())
            }

            // This cannot throw on an empty set, because an empty map has already returned null.
            uniqueVersions.first()

        } catch (e: Exception) {
            LOGGER.debug("[Ellarix] Could not search for Android app modules: $e")
            null
        }
    }


    private fun getVersionFromIosAppInfoPlist(target: Project): String? {
        return try {
            // Only projects whose Kotlin extension reports a "native" target search for an
            // Info.plist. Without a Kotlin extension this is false.
            val hasNativeTargets = target.extensions.findByName("kotlin")
                ?.kotlinTargetPlatformTypes()
                ?.any { it == "native" } ?: false

            if (!hasNativeTargets) {
                return null
            }

            // The plist lookup runs inside a Gradle ValueSource, so the file read happens through
            // the provider API. It is resolved immediately with orNull.
            val valueSourceProvider = target.providers.of(
                IosInfoPlistVersionValueSource::class.java
            ) {
                parameters {
                    projectRootPath.set(target.rootDir.absolutePath)
                }
            }

            valueSourceProvider.orNull

        } catch (e: PlistVersionConflictException) {
            throw GradleException(e.message ?: "Multiple iOS Info.plist versions found", e)
        } catch (e: Throwable) {
            // Other failures are logged and turn into null unless throwIfFatalGradleFailure
            // rethrows them.
            throwIfFatalGradleFailure(e)
            LOGGER.debug("[Ellarix] Could not search for iOS Info.plist: $e")
            null
        }
    }

    private fun getVersionFromGradleVersionCatalog(target: Project): String? {
        try {
            // Search order sets priority. The first name found with a non-blank required version
            // in the first matching catalog wins.
            val commonVersionNames = listOf(
                "appVersion",      // Common camelCase
                "app-version",     // Common kebab-case
                "version",         // Simple
                "versionName",      // Android style
                "app.version"
            )

            val versionCatalogs = target.extensions.findByType(VersionCatalogsExtension::class.java)
            if (versionCatalogs != null) {
                versionCatalogs.catalogNames.forEach { catalogName ->
                    try {
                        val catalog = versionCatalogs.named(catalogName)

                        commonVersionNames.forEach { versionName ->
                            try {
                                val version = catalog.findVersion(versionName)
                                if (version.isPresent) {
                                    val versionConstraint = version.get()
                                    val versionString = versionConstraint.requiredVersion
                                    // Blank required versions are skipped, so the search continues
                                    // with the next name or catalog.
                                    if (versionString.isNotBlank()) {
                                        LOGGER.debug("[Ellarix] Found version in catalog '$catalogName': $versionName = $versionString")

                                        // This return exits getVersionFromGradleVersionCatalog
                                        // itself, because forEach is inline, so no later names or
                                        // catalogs are checked.
                                        return versionString
                                    }
                                }
                            } catch (e: Exception) {
                                LOGGER.debug("[Ellarix] Could not read version '$versionName' from catalog '$catalogName': ${e}")
                            }
                        }
                    } catch (e: Exception) {
                        LOGGER.debug("[Ellarix] Could not read catalog '$catalogName': ${e}")
                    }
                }
            }
        } catch (e: Exception) {
            LOGGER.debug("[Ellarix] Could not search for Gradle version catalogs: $e")
        }

        return null
    }

    private fun resolveExtensionConfiguration(
        extension: EllarixExtension,
        variant: AndroidVariantModel,
    ): EllarixExtensionConfiguration {
        // start with default
        val factory: ObjectFactory = extension.objectFactory
        val configuration = factory.newInstance(
            EllarixExtensionConfiguration::class.java, ""
        )
        // Top-level extension values form the base layer for every variant.
        configuration.updateWith(extension)

        // update with flavors over default
        val flavors = variant.productFlavors
        // update with buildType over default
        val buildType = variant.buildTypeName
        // Names are applied in the order VariantIterator yields them. Each one matching a
        // configured variant is layered on top, so a later match overrides an earlier one.
        val iterator = VariantIterator(flavors + buildType)
        iterator.forEach { variantName ->
            extension.variants.findByName(variantName)?.let {
                configuration.updateWith(it)
            }
        }
        return configuration
    }

    private fun configureAndroidKotlinCompilerPlugin(
        project: Project,
        extension: EllarixExtension,
        debug: Boolean = false,
        hasAgp9BuiltInKotlin: Boolean = false,
    ): Boolean {
        if (debug) {
            LOGGER.debug("[Ellarix] ========== DEBUG: ANDROID COMPILER PLUGIN ==========")
            LOGGER.debug("[Ellarix] Project: ${project.path}")
        }

        // The AGP 9 flag is passed through so that an undetectable Kotlin version is still
        // accepted on this path.
        if (!isKotlinVersionCompatible(project, hasAgp9BuiltInKotlin)) {
            if (debug) {
                LOGGER.debug("[Ellarix]   ✗ Kotlin version not compatible - skipping")
            }
            // A false return means the compiler plugin was not wired at all, the same as
            // instrumentation being off.
            return false
        }

        val pluginJarPath = getPluginJarPath()
        if (pluginJarPath == null) {
            if (debug) {
                LOGGER.debug("[Ellarix]   ✗ Plugin JAR not found - skipping")
            }
            return false
        }

        // Get instrumentation mode as a Provider - value will be read at task execution time
        val instrumentationModeProvider = extension.composeInstrumentation

        if (debug) {
            LOGGER.debug("[Ellarix]   Plugin JAR: $pluginJarPath")
            LOGGER.debug("[Ellarix]   Instrumentation mode (provider): will be evaluated lazily at task execution time")
            LOGGER.debug("[Ellarix]   Compiler options:")
            LOGGER.debug("[Ellarix]     - -Xplugin=$pluginJarPath")
            LOGGER.debug("[Ellarix]     - -P plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=<lazy>")
        }

        LOGGER.info("Configuring JVM/Android Kotlin Compiler Plugin")
        compilerPluginWiring.configureJvmAndAndroid(project, instrumentationModeProvider, pluginJarPath)

        if (debug) {
            LOGGER.debug("[Ellarix]   ✓ Android compiler plugin configured successfully")
        }

        // Read once to return a value; compiler tasks use the provider
        val composeInstrumentation = instrumentationModeProvider.get()

        return composeInstrumentation
    }

    private fun configureKmpKotlinCompilerPlugin(
        project: Project,
        extension: EllarixExtension,
        debug: Boolean = false,
    ): Boolean {
        if (debug) {
            LOGGER.debug("[Ellarix] ========== DEBUG: KMP COMPILER PLUGIN ==========")
            LOGGER.debug("[Ellarix] Project: ${project.path}")
        }

        // No AGP 9 flag is passed here, so on the multiplatform path an unknown Kotlin version is
        // treated as incompatible.
        if (!isKotlinVersionCompatible(project)) {
            if (debug) {
                LOGGER.debug("[Ellarix]   ✗ Kotlin version not compatible - skipping")
            }
            return false
        }

        val pluginJarPath = getPluginJarPath()
        if (pluginJarPath == null) {
            if (debug) {
                LOGGER.debug("[Ellarix]   ✗ Plugin JAR not found - skipping")
            }
            return false
        }

        // Get instrumentation mode as a Provider - value will be read at task execution time
        val instrumentationModeProvider = extension.composeInstrumentation

        if (debug) {
            LOGGER.info("[Ellarix]   Plugin JAR: $pluginJarPath")
            LOGGER.info("[Ellarix]   Instrumentation mode (provider): will be evaluated lazily at task execution time")
        }

        LOGGER.info("Configuring KMP Kotlin Compiler Plugin")

        // Detect target platforms at configuration time for diagnostic logging only;
        // the detection may be incomplete at this point.
        val targetPlatformTypes = project.extensions.findByName("kotlin")
            ?.kotlinTargetPlatformTypes()
            ?: emptySet()

        // These flags only feed debug logging. Wiring below covers every target regardless of
        // their values.
        val hasJvmAndroidTargets = targetPlatformTypes.any { it == "jvm" || it == "androidJvm" }
        val hasNativeTargets = targetPlatformTypes.any { it == "native" }
        val hasJsWasmTargets = targetPlatformTypes.any { it == "js" || it.contains("wasm", ignoreCase = true) }

        if (debug) {
            LOGGER.info("[Ellarix]   Target detection (at configuration time, may be incomplete):")
            LOGGER.info("[Ellarix]     - JVM/Android targets: $hasJvmAndroidTargets")
            LOGGER.info("[Ellarix]     - Native/iOS targets: $hasNativeTargets")
            LOGGER.info("[Ellarix]     - JS/WASM targets: $hasJsWasmTargets")
            LOGGER.info("[Ellarix]   Note: Using withType().configureEach to handle all actual tasks regardless of detection")
        }

        // Always configure all KMP targets, regardless of what was detected above.

        if (debug) {
            LOGGER.info("[Ellarix]   Configuring KMP targets once through Kotlin compiler options...")
            LOGGER.info("[Ellarix]     - -Xplugin=$pluginJarPath")
            LOGGER.info("[Ellarix]     - -P plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=<lazy>")
        }

        LOGGER.info("Configuring KMP targets")
        // Wiring happens once for all Kotlin compile tasks of the project, not once per detected
        // platform.
        compilerPluginWiring.configureMultiplatform(project, instrumentationModeProvider, pluginJarPath)

        if (debug) {
            LOGGER.info("[Ellarix]   ✓ KMP compiler plugin configured (withType().configureEach applies to actual tasks at execution time)")
        }

        // Read once to return a value; Gradle tasks will use the provider
        val composeInstrumentation = instrumentationModeProvider.get()

        return composeInstrumentation
    }

    private fun isKotlinVersionCompatible(project: Project, hasAgp9BuiltInKotlin: Boolean = false): Boolean {
        return try {
            val kotlinVersion = getKotlinVersion(project)
            LOGGER.info("Detected Kotlin version: ${kotlinVersion ?: "unknown"}")

            // Branch order matters. The verified range is checked first, then versions above the
            // ceiling are accepted with a warning. An unknown version is accepted only when the
            // AGP 9 flag is set, and everything else, including versions below the range, is
            // rejected.
            when {
                kotlinVersion != null && isKotlinVersionSupported(kotlinVersion) -> {
                    LOGGER.info(
                        "[Ellarix] Kotlin '$kotlinVersion' is within the verified range; instrumentation enabled"
                    )
                    true
                }

                kotlinVersion != null && isKotlinVersionAboveVerifiedCeiling(kotlinVersion) -> {
                    LOGGER.warn(
                        "[Ellarix] Kotlin '$kotlinVersion' is above the verified ceiling " +
                                "(2.3.x). " +
                                "Instrumentation will be applied but compatibility is not guaranteed. " +
                                "Update Ellarix SDK for explicit $kotlinVersion support."
                    )
                    true
                }

                kotlinVersion == null && hasAgp9BuiltInKotlin -> {
                    // AGP 9 built-in Kotlin with an undetectable version: apply instrumentation and warn.
                    LOGGER.warn(
                        "[Ellarix] Cannot detect Kotlin version for AGP 9 built-in Kotlin project; " +
                                "assuming compatible. If instrumentation fails, report to Ellarix support."
                    )
                    true
                }

                else -> {
                    LOGGER.warn(
                        "[Warn] Skipping Compose Navigation Tracking, as it requires Kotlin 2.1 or later. " +
                                "Update your Kotlin version to 2.1.0+ to let Ellarix Platform plugin track Compose Navigation events." +
                                if (kotlinVersion != null) " (detected: $kotlinVersion)" else ""
                    )
                    false
                }
            }
        } catch (e: Exception) {
            LOGGER.warn("Could not determine Kotlin version: $e")
            false
        }
    }
}
