/*
 * Reads Android Gradle plugin objects by reflection into AndroidVariantModel. findAndroidExtension
 * returns the android extension only when a matching plugin is applied. toAndroidVariantModel
 * reads legacy variant objects, and toAndroidVariantModelViaComponentsApi reads Components API
 * variants, including the mapping file provider. mergeLegacyVariantsWithComponentsData then joins
 * both lists by variant name, keeping legacy values except the minify flag and provider. Both
 * readers return null when the variant has no readable name, so callers can drop such variants.
 */
package io.ellarix.gradle.internal

import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

internal fun findAndroidExtension(target: Project, kind: AndroidPluginKind): Any? {
    // KMP_LIBRARY accepts only the multiplatform library plugin, while LIBRARY accepts it as well.
    val hasAndroidPlugin = when (kind) {
        AndroidPluginKind.APPLICATION -> target.plugins.hasPlugin("com.android.application")
        // Library covers both the classic library plugin and the Kotlin Multiplatform library
        // plugin.
        AndroidPluginKind.LIBRARY -> target.plugins.hasPlugin("com.android.library") ||
            target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")
        AndroidPluginKind.KMP_LIBRARY -> target.plugins.hasPlugin("com.android.kotlin.multiplatform.library")
    }
    // Without a matching plugin, an "android" extension is not returned.
    if (!hasAndroidPlugin) return null
    // findByName gives null when no extension is registered under "android".
    return target.extensions.findByName("android")
}

/**
 * Both functions would compile to a static method taking (Project, AndroidPluginKind), so the
 * extension gets its own JVM name.
 */
@JvmName("findAndroidExtensionOf")
internal fun Project.findAndroidExtension(kind: AndroidPluginKind): Any? = findAndroidExtension(this, kind)

/**
 * The result stays nullable, so an unreadable flag stays null.
 * mergeLegacyVariantsWithComponentsData can then fall back on the legacy value instead of a false.
 */
internal fun readMinifyEnabled(source: Any?): Boolean? {
    return source.readBooleanProperty("minifyEnabled")
}

/**
 * Builds a variant model from a Components API variant object. Android API access goes
 * through reflection to avoid a compile-time dependency on AGP.
 */
internal fun Any?.toAndroidVariantModelViaComponentsApi(kind: AndroidVariantKind): AndroidVariantModel? {
    // A null receiver or an unreadable name yields no model at all.
    if (this == null) return null
    val variantName = readStringProperty("name") ?: return null
    // An unreadable build type becomes an empty name, never null.
    val buildTypeName = readStringProperty("buildType").orEmpty()
    // The property is unwrapped with get(); a blank result counts as unknown.
    val applicationId = readProperty("applicationId")
        ?.let { inner -> invokeMethod(inner, "get") }
        ?.toString()
        ?.takeIf { it.isNotBlank() }
    // The name of each flavor is taken from the second element of its entry. Entries without a
    // readable second element are dropped.
    val productFlavorNames = (readProperty("productFlavors") as? List<*>)
        ?.mapNotNull { it.readStringProperty("second") }
        .orEmpty()
    // Only the first output's version name is used; getOrNull leaves an unset value as null.
    val firstOutput = (readProperty("outputs") as? List<*>)?.firstOrNull()
    val versionName = firstOutput
        ?.let { it.readProperty("versionName") }
        ?.let { property -> invokeMethod(property, "getOrNull") }
        ?.toString()
        ?.takeIf { it.isNotBlank() }

    // Here the minify flag is read from the variant itself, while the legacy reader takes it from
    // the build type.
    return AndroidVariantModel(
        kind = kind,
        name = variantName,
        applicationId = applicationId,
        buildTypeName = buildTypeName,
        isMinifyEnabled = readMinifyEnabled(this),
        productFlavors = productFlavorNames,
        versionName = versionName,
        mappingFileProvider = readObfuscationMappingFileProvider(this),
    )
}

/**
 * Reads `Variant.artifacts[SingleArtifact.OBFUSCATION_MAPPING_FILE]` via reflection.
 * Returns null when the artifact can't be read on the installed AGP; fatal Gradle
 * failures are rethrown.
 */
internal fun readObfuscationMappingFileProvider(variantObject: Any): Provider<RegularFile>? =
    try {
        // Without an artifacts property, null is returned before any class is loaded.
        val artifacts = variantObject.readProperty("artifacts") ?: return null
        // The class is loaded through the loader of the variant's own class, which can see the
        // plugin's API classes.
        val artifactClass = variantObject::class.java.classLoader
            .loadClass("com.android.build.api.artifact.SingleArtifact\$OBFUSCATION_MAPPING_FILE")
        // The artifact is a singleton read from its static INSTANCE field, hence get(null).
        val artifactInstance = artifactClass.getField("INSTANCE").get(null)
        // as? checks only that the result is a Provider, because the RegularFile type argument is
        // erased at run time.
        @Suppress("UNCHECKED_CAST")
        invokeMethod(artifacts, "get", artifactInstance) as? Provider<RegularFile>
    } catch (t: Throwable) {
        // Fatal Gradle failures propagate; any other failure, such as a missing class, yields
        // null.
        t.throwIfFatalGradleFailure()
        null
    }

/**
 * Legacy variant objects expose the build type as an object, so its name and minify flag are read
 * from it. The mapping file provider is left null here and supplied by the merge.
 */
internal fun Any?.toAndroidVariantModel(kind: AndroidVariantKind): AndroidVariantModel? {
    if (this == null) return null
    val variantName = readStringProperty("name") ?: return null
    val buildType = readProperty("buildType")
    // The application id and version name are read as plain strings, without unwrapping any
    // provider.
    return AndroidVariantModel(
        kind = kind,
        name = variantName,
        applicationId = readStringProperty("applicationId"),
        buildTypeName = buildType.readStringProperty("name").orEmpty(),
        isMinifyEnabled = readMinifyEnabled(buildType),
        productFlavors = (readProperty("productFlavors") as? Iterable<*>)
            ?.mapNotNull { flavor -> flavor.readStringProperty("name") }
            .orEmpty(),
        versionName = readStringProperty("versionName"),
        mappingFileProvider = null,
    )
}

/**
 * Enriches each legacy variant with the Components API variant of the same name: its
 * minify flag (when known) and its obfuscation mapping file provider.
 */
internal fun mergeLegacyVariantsWithComponentsData(
    legacyVariants: List<AndroidVariantModel>,
    componentVariants: List<AndroidVariantModel>,
): List<AndroidVariantModel> {
    // If names repeat, associateBy keeps the last component variant.
    val componentsByName = componentVariants.associateBy { it.name }
    // Component variants with no legacy counterpart are dropped.
    return legacyVariants.map { legacy ->
        val enriched = componentsByName[legacy.name]
        // For example, legacy freeDebug with a null flag and component freeDebug with true gives
        // true. A component flag of null keeps the legacy value. With no component of that name,
        // the provider is null.
        AndroidVariantModel(
            kind = legacy.kind,
            name = legacy.name,
            applicationId = legacy.applicationId,
            buildTypeName = legacy.buildTypeName,
            isMinifyEnabled = enriched?.isMinifyEnabled ?: legacy.isMinifyEnabled,
            productFlavors = legacy.productFlavors,
            versionName = legacy.versionName,
            mappingFileProvider = enriched?.mappingFileProvider,
        )
    }
}
