/*
 * Reports whether a dependency artifact already contains the compiled EllarixGeneratedConfig
 * class. A jar is checked with a direct entry lookup. In an aar, each root classes.jar or libs jar
 * is streamed entry by entry until the class is found. Any other extension, or any error while
 * reading, gives false instead of an exception.
 */
package io.ellarix.gradle.task

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

internal object GeneratedConfigArtifactScanner {
    private const val GENERATED_CONFIG_CLASS = "io/ellarix/generated/EllarixGeneratedConfig.class"

    /**
     * The extension is lowercased, so a file ending in .JAR is checked like one ending in .jar.
     */
    fun containsGeneratedConfig(file: File): Boolean = when (file.extension.lowercase()) {
        "jar" -> zipContains(file, GENERATED_CONFIG_CLASS)
        "aar" -> aarContainsGeneratedConfig(file)
        else -> false
    }

    private fun aarContainsGeneratedConfig(file: File): Boolean = runCatching {
        ZipFile(file).use { aar ->
            aar.entries().asSequence()
                .filter { isJarEntry(it) }
                .any { jar -> nestedJarContains(aar, jar.name) }
        }
    }.getOrDefault(false)

    private fun nestedJarContains(aar: ZipFile, jarEntryName: String): Boolean {
        val entry = aar.getEntry(jarEntryName) ?: return false
        // A nested jar is read as a stream from the outer archive. The sequence ends at the first
        // null nextEntry, and any stops at the first match.
        return ZipInputStream(aar.getInputStream(entry)).use { jar ->
            generateSequence { jar.nextEntry }
                .any { it.name == GENERATED_CONFIG_CLASS }
        }
    }

    private fun zipContains(file: File, entryName: String): Boolean = runCatching {
        ZipFile(file).use { zip ->
            zip.getEntry(entryName) != null
        }
    }.getOrDefault(false)

    private fun isJarEntry(entry: ZipEntry): Boolean =
        entry.name == "classes.jar" || (entry.name.startsWith("libs/") && entry.name.endsWith(".jar"))
}
