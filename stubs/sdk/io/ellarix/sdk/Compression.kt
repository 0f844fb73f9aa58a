// Stand-in for the SDK's compression helpers (the SDK is not served by any registry): the members the
// mapping and dSYM upload tasks call.
package io.ellarix.sdk

import java.io.File
import java.util.zip.GZIPOutputStream

object Compression {
    /**
     * Writes the gzip of [src] to [dst].
     */
    fun gzip(src: String, dst: String) {
        File(src).inputStream().use { input ->
            GZIPOutputStream(File(dst).outputStream()).use { output -> input.copyTo(output) }
        }
    }

    /**
     * Writes a tar.gz of [files] (files or whole bundle directories) to [out], each under its own
     * name, with the system `tar`.
     */
    fun gzipAllFiles(files: List<File>, out: File) {
        val command = mutableListOf("tar", "-czf", out.absolutePath)
        files.forEach { file -> command += listOf("-C", file.absoluteFile.parent, file.name) }
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "tar failed: $output" }
    }
}
