package io.ellarix.gradle.internal

import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * An Android variant as read via reflection. [isMinifyEnabled], [applicationId] and
 * [versionName] may be null when they couldn't be read; [mappingFileProvider] is only
 * set when the obfuscation mapping artifact could be read from the Components API variant.
 */
data class AndroidVariantModel(
    val kind: AndroidVariantKind,
    val name: String,
    val applicationId: String?,
    val buildTypeName: String,
    val isMinifyEnabled: Boolean?,
    val productFlavors: List<String>,
    val versionName: String?,
    val mappingFileProvider: Provider<RegularFile>? = null,
)
