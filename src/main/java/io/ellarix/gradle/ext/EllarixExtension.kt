/*
 * Defines the root extension, which extends EllarixExtensionConfiguration with an empty name and
 * adds an enabled flag and a container of named variant configurations. Its init block sets
 * conventions for most options. Another EllarixExtension can call inheritConventionsFrom to take
 * this root's properties as its fallbacks. Variant entries get no conventions, so their unset
 * properties stay absent, which fits updateWith copying only present values.
 */
package io.ellarix.gradle.ext

import javax.inject.Inject

import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Holds the defaults; each entry in variants is a plain EllarixExtensionConfiguration that has
 * none of them.
 */
abstract class EllarixExtension @Inject constructor(internal val objectFactory: ObjectFactory) :
    EllarixExtensionConfiguration("") {

    /**
     * Gradle's ObjectFactory creates each entry and supplies the Property implementations for the
     * abstract members; the entry's name is passed to the constructor's name argument.
     */
    val variants = objectFactory.domainObjectContainer(EllarixExtensionConfiguration::class.java)

    abstract val enabled: Property<Boolean>

    /**
     * Passes the container as the lambda's parameter rather than as a receiver, so a build script
     * reaches it through that parameter (or "it").
     */
    fun variants(action: (NamedDomainObjectContainer<EllarixExtensionConfiguration>) -> Unit) {
        action(variants)
    }

    /**
     * convention() fills a value only while the property has no explicit value. It takes the
     * root's Property itself, so the value is read lazily at query time. Example: if the root has
     * site "eu" and this extension never sets site, it reads "eu", and it still follows the root
     * if the root changes later. If this extension sets "us", it reads "us". Each call replaces
     * this instance's own init convention for that property.
     */
    internal fun inheritConventionsFrom(root: EllarixExtension) {
        enabled.convention(root.enabled)
        versionName.convention(root.versionName)
        site.convention(root.site)
        projectFile.convention(root.projectFile)
        uploadMappingFile.convention(root.uploadMappingFile)
        mappingFilePath.convention(root.mappingFilePath)
        keyGeneration.convention(root.keyGeneration)
        composeInstrumentation.convention(root.composeInstrumentation)
        obfuscateGeneratedConfig.convention(root.obfuscateGeneratedConfig)
        xcodeProjectPath.convention(root.xcodeProjectPath)
        autoInjectXcodeScript.convention(root.autoInjectXcodeScript)
        xcodeBackupEnabled.convention(root.xcodeBackupEnabled)
        displayLogs.convention(root.displayLogs)
        autoAddDependencies.convention(root.autoAddDependencies)
        dependencySyncMode.convention(root.dependencySyncMode)
        dependencyAutoRemediation.convention(root.dependencyAutoRemediation)
        resolvedScopeMode.convention(root.resolvedScopeMode)
        strictVerificationOnCheck.convention(root.strictVerificationOnCheck)
        strictRequiresResolutionProof.convention(root.strictRequiresResolutionProof)
        dependencyDoctorMode.convention(root.dependencyDoctorMode)
        buildReport.convention(root.buildReport)
        buildReportSite.convention(root.buildReportSite)
        skipBuildReportFailure.convention(root.skipBuildReportFailure)
    }

    /**
     * Properties left out here (versionName, site, projectFile, mappingFilePath, xcodeProjectPath,
     * buildReportSite) stay absent until set, so orNull returns null for them.
     */
    init {
        enabled.convention(true)
        uploadMappingFile.convention(true)
        keyGeneration.convention(EllarixKeyGeneration.NONE)
        composeInstrumentation.convention(true)
        obfuscateGeneratedConfig.convention(true)
        autoInjectXcodeScript.convention(true)
        xcodeBackupEnabled.convention(false)
        displayLogs.convention(false)
        autoAddDependencies.convention(true)
        dependencySyncMode.convention(EllarixDependencySyncMode.BEST_EFFORT)
        dependencyAutoRemediation.convention(true)
        resolvedScopeMode.convention(EllarixResolvedScopeMode.RUNTIME_FOCUSED)
        strictVerificationOnCheck.convention(true)
        strictRequiresResolutionProof.convention(false)
        dependencyDoctorMode.convention(EllarixDependencyDoctorMode.DECLARED)
        buildReport.convention(true)
        skipBuildReportFailure.convention(true)
    }

}
