/*
 * Gives each integration test a private copy of an example sample plus a running server, and both
 * must be closed by use. Every run call points ellarix.site at that server and then runs
 * ExampleRunner in-process. All runs write into one buffer, so printed returns everything printed
 * since construction.
 */
package io.ellarix.gradle

import io.ellarix.example.ExampleRunner
import io.ellarix.server.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream

/**
 * A copy of a sample of example/ in [tempDir], built the way example/run builds it, with the
 * backend stand-in running and the sample's `ellarix.site` pointed at it.
 */
internal class SampleBuild(sample: String, tempDir: File, apiKey: String = "demo-api-key") : AutoCloseable {
    /**
     * Build directories copied from example/, at the sample root and in its direct children, are
     * deleted so the test starts without earlier outputs.
     */
    val dir: File = File(tempDir, sample).also { copy ->
        File("example", sample).copyRecursively(copy)
        (listOf(copy) + copy.listFiles().orEmpty()).forEach { File(it, "build").deleteRecursively() }
    }
    /**
     * The server starts as soon as the object is built and its log is discarded; close is what
     * stops it.
     */
    val server = StandInServer(apiKey, File(tempDir, "stand-in"), log = PrintStream(OutputStream.nullOutputStream())).start()
    private val output = ByteArrayOutputStream()

    /** What the runner printed so far: each task's outcome and the failures. */
    val printed: String get() = output.toString()

    /** Runs `example/run <sample> args...` in-process and returns its exit code. */
    fun run(vararg args: String): Int {
        // The property is set on every run because system properties are shared across the JVM and
        // another SampleBuild may have pointed it at its own server.
        System.setProperty("ellarix.site", server.url)
        return ExampleRunner.run(dir, args.toList(), PrintStream(output, true))
    }

    fun file(path: String) = File(dir, path)

    override fun close() = server.stop()
}
