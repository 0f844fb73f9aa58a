/*
 * Compiles a Kotlin sample with the compiler plugin twice, with INSTRUMENTATION_MODE on and off.
 * Each compile goes into its own temporary directory and is loaded through a URLClassLoader. Each
 * test calls a static function of sample.SampleKt that returns a list of recorded strings and
 * compares it with the expected hosting, tracking and visibility events, or with the sample's own
 * output alone when the mode is off.
 */
package io.ellarix.gradle.kcp

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.nio.file.Files
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Compiles src/test/resources/kcp/Sample.kt with stubs/kcp in kotlinc, the plugin loaded from
 * target/classes as `-Xplugin`, then runs the sample's functions and reads what they recorded.
 */
class EllarixCompilerPluginTest {

    companion object {
        /**
         * Being lazy, each compile runs at most once per JVM, and every test that uses that mode
         * shares it.
         */
        private val instrumented by lazy { compile(instrumentationMode = true) }
        private val plain by lazy { compile(instrumentationMode = false) }

        private fun compile(instrumentationMode: Boolean): ClassLoader {
            val out = Files.createTempDirectory("kcp-sample").toFile()
            // The stdlib jar is found on the test classpath by its file name; first() throws if no
            // jar matches.
            val stdlib = System.getProperty("java.class.path").split(File.pathSeparator)
                .first { File(it).name.matches(Regex("kotlin-stdlib-[0-9.]+\\.jar")) }
            val messages = ByteArrayOutputStream()
            val exitCode = K2JVMCompiler().exec(
                PrintStream(messages),
                "-no-stdlib", "-no-reflect", "-jvm-target", "17", "-Xverify-ir=error", "-classpath", stdlib,
                "-Xplugin=" + File("target/classes").absolutePath,
                "-P", "plugin:io.ellarix.kotlin.compiler:INSTRUMENTATION_MODE=$instrumentationMode",
                "-d", out.path, "src/test/resources/kcp/Sample.kt", "stubs/kcp",
            )
            // The compiler's messages become the failure text.
            assertEquals(ExitCode.OK, exitCode, messages.toString())
            // Classes the sample does not define are resolved through the test's own class loader.
            return URLClassLoader(arrayOf(out.toURI().toURL()), EllarixCompilerPluginTest::class.java.classLoader)
        }

        /**
         * SampleKt is the JVM class holding Sample.kt's top-level functions, so invoke is called
         * with a null receiver and the result is cast to a list.
         */
        private fun ClassLoader.run(function: String): List<*> =
            loadClass("sample.SampleKt").getMethod(function).invoke(null) as List<*>
    }

    @Test
    fun `Nav2 typed route body is hosted with route args, deep link and remember and effect tracking`() {
        assertEquals(
            listOf(
                "host sample.Profile compose_nav2 remember=2 effect=1 simple=Profile args={id=7} deepLink=app://profile/{id}",
                "trackRemember 0 [1]",
                "trackRemember 1 [1, 2, 3]",
                "trackEffect 2 launchedEffect [first, 4]",
                "effect ran",
                "keyCalls 1",
            ),
            instrumented.run("nav2"),
        )
    }

    @Test
    fun `Nav3 entry body is hosted under its key type with the key's args`() {
        assertEquals(
            listOf("host sample.Details compose_nav3 remember=0 effect=0 simple=Details args={item=5} deepLink=null", "details 5"),
            instrumented.run("nav3"),
        )
    }

    @Test
    fun `route content's first modifier reports visibility for its screen`() {
        assertEquals(
            listOf(
                "host settings compose_nav2 remember=0 effect=0 simple=null args=null deepLink=null",
                "visible settings true",
                "label settings Modifier.onVisibilityChanged(500, 0.5)",
            ),
            instrumented.run("visibility"),
        )
    }

    @Test
    fun `with instrumentation mode off the code is left unchanged`() {
        // With the mode off, the host and track lines are gone and the label is the unmodified
        // Modifier.
        assertEquals(listOf("effect ran", "keyCalls 1"), plain.run("nav2"))
        assertEquals(listOf("label settings Modifier"), plain.run("visibility"))
    }
}
