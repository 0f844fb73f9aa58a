/*
 * Declares the option set shared by the root extension and by each named variant. Gradle supplies
 * the abstract Property members, and EllarixExtension gives them their conventions. updateWith
 * layers one configuration onto another by explicitly setting only the values the source actually
 * holds.
 */
package io.ellarix.gradle.ext

import javax.inject.Inject

import org.gradle.api.provider.Property

/**
 * name is the key a NamedDomainObjectContainer uses for each variant; EllarixExtension passes the
 * empty string.
 */
abstract class EllarixExtensionConfiguration @Inject constructor(val name: String) {

    abstract val versionName: Property<String>
    abstract val site: Property<String>
    abstract val projectFile: Property<String>
    abstract val uploadMappingFile: Property<Boolean>
    abstract val mappingFilePath: Property<String>

    @Suppress("DEPRECATION")
    @Deprecated(
        message = "Key generation is now handled automatically via Kotlin source generation " +
            "(GenerateEllarixConfigTask). Build-time legacy key generation has been removed, " +
            "so this property is now a no-op. New projects do not need to set this property.",
        level = DeprecationLevel.WARNING,
    )
    /**
     * The property is still defaulted to NONE and inherited by EllarixExtension, but callers that
     * touch it get a compiler warning.
     */
    abstract val keyGeneration: Property<EllarixKeyGeneration>
    abstract val composeInstrumentation: Property<Boolean>
    abstract val obfuscateGeneratedConfig: Property<Boolean>

    // Xcode integration
    abstract val xcodeProjectPath: Property<String>
    abstract val autoInjectXcodeScript: Property<Boolean>
    abstract val xcodeBackupEnabled: Property<Boolean>

    // Logging
    abstract val displayLogs: Property<Boolean>

    // Dependency validation / auto-add
    abstract val autoAddDependencies: Property<Boolean>
    /**
     * These enum options get their defaults from the EllarixExtension init block, not from this
     * class.
     */
    abstract val dependencySyncMode: Property<EllarixDependencySyncMode>
    abstract val dependencyAutoRemediation: Property<Boolean>
    abstract val resolvedScopeMode: Property<EllarixResolvedScopeMode>
    abstract val strictVerificationOnCheck: Property<Boolean>
    abstract val strictRequiresResolutionProof: Property<Boolean>
    abstract val dependencyDoctorMode: Property<EllarixDependencyDoctorMode>

    // Build report
    abstract val buildReport: Property<Boolean>
    abstract val skipBuildReportFailure: Property<Boolean>
    /**
     * Has no default in EllarixExtension, so it stays absent until set, and updateWith skips it
     * while it is absent.
     */
    abstract val buildReportSite: Property<String>

    // Copies only the values present in config; absent ones leave this configuration untouched
    internal fun updateWith(config: EllarixExtensionConfiguration) {
        config.versionName.orNull?.let { versionName.set(it) }
        config.site.orNull?.let { site.set(it) }
        config.mappingFilePath.orNull?.let { mappingFilePath.set(it) }
        config.xcodeProjectPath.orNull?.let { xcodeProjectPath.set(it) }
        config.dependencySyncMode.orNull?.let { dependencySyncMode.set(it) }
        config.dependencyAutoRemediation.orNull?.let { dependencyAutoRemediation.set(it) }
        config.resolvedScopeMode.orNull?.let { resolvedScopeMode.set(it) }
        config.strictVerificationOnCheck.orNull?.let { strictVerificationOnCheck.set(it) }
        config.strictRequiresResolutionProof.orNull?.let { strictRequiresResolutionProof.set(it) }
        config.dependencyDoctorMode.orNull?.let { dependencyDoctorMode.set(it) }
        config.buildReport.orNull?.let { buildReport.set(it) }
        config.buildReportSite.orNull?.let { buildReportSite.set(it) }
        config.skipBuildReportFailure.orNull?.let { skipBuildReportFailure.set(it) }
    }
}
