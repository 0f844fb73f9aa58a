/*
 * Unit tests for choosing a key from ellarix.json. Each test writes keys built by key() into a
 * file, and load() parses and normalizes them. select() then picks a key for a package, variant,
 * flavors and build type. summary() reduces the result to keyId/tier/conflicting keyIds for
 * comparison. The cases cover every selection tier, selection without a variant identity, the
 * errors normalization raises, and files that fail to parse.
 */
package io.ellarix.gradle.internal

import io.ellarix.sdk.ApplicationConfig
import io.ellarix.sdk.EllarixConfigSelector.MatchTier
import io.ellarix.sdk.EllarixConfigSelector.SelectionResult
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The key rules of the config job, taken the way GenerateEllarixConfigTask takes them: parse,
 * normalize and validate, then select for the variant (or for no variant identity).
 */
class EllarixConfigUtilsTest {
    /**
     * One temporary directory serves every test; each load overwrites the ellarix.json inside it.
     */
    private val dir: File = createTempDirectory("ellarix-config").toFile().also { it.deleteOnExit() }

    /**
     * appId, keyId and apiKey all come from id, and null parameters are left out. For example,
     * key("a", pkg = "com.a") gives
     * {"appId":"app-a","keyId":"a","apiKey":"key-a","applicationPackageName":"com.a"}. isDefault
     * is written as an unquoted boolean.
     */
    private fun key(id: String, pkg: String? = null, flavor: String? = null, default: Boolean? = null) =
        """{"appId":"app-$id","keyId":"$id","apiKey":"key-$id"""" +
            (pkg?.let { ""","applicationPackageName":"$it"""" } ?: "") +
            (flavor?.let { ""","flavor":"$it"""" } ?: "") +
            (default?.let { ""","isDefault":$it""" } ?: "") + "}"

    private fun load(vararg keys: String): List<ApplicationConfig> {
        val file = File(dir, "ellarix.json").apply { writeText("""{"keys":[${keys.joinToString(",")}]}""") }
        // Callers pass valid JSON, so the non-null assertion holds. The file name is passed on for
        // use in error messages, as in the conflict text checked further down.
        return EllarixConfigUtils.normalizeConfigKeys(EllarixConfigUtils.tryParseEllarixConfig(file)!!.keys, file.name)
    }

    private fun select(keys: List<ApplicationConfig>, pkg: String?, variant: String, flavors: List<String>, buildType: String) =
        EllarixConfigUtils.selectVariantConfig(
            keys, pkg, EllarixConfigUtils.androidVariantFlavorCandidates(variant, flavors, buildType),
        )

    /**
     * For example, "a/PACKAGE_ONLY/[]"; when nothing is selected, the keyId shows as null.
     */
    private fun SelectionResult<ApplicationConfig>.summary() = "${selected?.keyId}/$tier/${conflicting.map { it.keyId }}"

    @Test
    fun `one package match is selected alone, and a single key needs no hints`() {
        val keys = load(key("a", pkg = "com.a", flavor = "free"), key("b", pkg = "com.b"), key("d", default = true))
        // " com.a " matches com.a once trimmed, and key a wins for the paid variant even though
        // its flavor is free, because it is the package's only key.
        assertEquals("a/PACKAGE_ONLY/[]", select(keys, " com.a ", "paidRelease", listOf("paid"), "release").summary())
        val single = load(key("only", pkg = "com.other", flavor = "paid"))
        // With one key in the file, that key is chosen although neither its package nor its flavor
        // matches.
        assertEquals("only/SINGLE_UNCONSTRAINED/[]", select(single, "com.a", "freeDebug", listOf("free"), "debug").summary())
        assertEquals("only", EllarixConfigUtils.selectNonVariantCurrentConfig(single).selected?.keyId)
    }

    @Test
    fun `flavor refines only same-package keys, most specific candidate first, then the package's flavorless key`() {
        val keys = load(
            key("free", pkg = "com.app", flavor = "free"),
            key("freeDebug", pkg = "com.app", flavor = "freeDebug"),
            key("paid", pkg = "com.app", flavor = "paid"),
            key("any", pkg = "com.app"),
            key("otherDemo", pkg = "com.other", flavor = "demoDebug"),
        )
        // The candidates are ordered from most specific: the full variant name, then the name
        // without its build type, then the build type alone.
        assertEquals(listOf("freeStagingDebug", "freeStaging", "debug"), EllarixConfigUtils.androidVariantFlavorCandidates("freeStagingDebug", listOf("free", "staging"), "debug"))
        // freeDebug matches the exact candidate before free is tried; freeRelease has no exact key
        // and falls to free; demoDebug matches no com.app flavor and falls to any. otherDemo is
        // ignored because its package differs.
        assertEquals("freeDebug/PACKAGE_AND_FLAVOR/[]", select(keys, "com.app", "freeDebug", listOf("free"), "debug").summary())
        assertEquals("free/PACKAGE_AND_FLAVOR/[]", select(keys, "com.app", "freeRelease", listOf("free"), "release").summary())
        assertEquals("any/PACKAGE_AND_FLAVOR/[]", select(keys, "com.app", "demoDebug", listOf("demo"), "debug").summary())
    }

    @Test
    fun `the sole default is the final fallback, and the only choice without a variant identity`() {
        val keys = load(key("a", pkg = "com.a", flavor = "free"), key("b", pkg = "com.a", flavor = "paid"), key("d", pkg = "com.d", default = true))
        // An unknown package, and a known package whose flavors all miss, both fall back to the
        // sole default d.
        assertEquals("d/DEFAULT_FALLBACK/[]", select(keys, "com.unknown", "freeDebug", listOf("free"), "debug").summary())
        assertEquals("d/DEFAULT_FALLBACK/[]", select(keys, "com.a", "demoDebug", listOf("demo"), "debug").summary())
        assertEquals("d/DEFAULT_FALLBACK/[]", EllarixConfigUtils.selectNonVariantCurrentConfig(keys).summary())
        val noDefault = load(key("a", pkg = "com.a"), key("b", pkg = "com.b"))
        // Without a default, nothing is selected and no conflict is reported, with or without a
        // variant identity.
        assertEquals("null/NONE/[]", EllarixConfigUtils.selectNonVariantCurrentConfig(noDefault).summary())
        assertEquals("null/NONE/[]", select(noDefault, "com.c", "debug", emptyList(), "debug").summary())
    }

    @Test
    fun `same-package keys no flavor resolves are reported as conflicting`() {
        val keys = load(key("free", pkg = "com.app", flavor = "free"), key("paid", pkg = "com.app", flavor = "paid"), key("x", pkg = "com.x"))
        // com.app has two flavored keys, neither matches demo, and there is no flavorless key, so
        // both are listed as conflicting and none is chosen. x is not listed because its package
        // differs.
        assertEquals("null/NONE/[free, paid]", select(keys, "com.app", "demoDebug", listOf("demo"), "debug").summary())
    }

    @Test
    fun `conflicting, duplicate and multiple-default files fail, identical repeats do not`() {
        // Repeats that are identical once trimmed collapse into one key.
        assertEquals(1, load(key("a", pkg = "com.a"), key("a", pkg = " com.a ")).size)
        val conflict = assertThrows<IllegalStateException> {
            // The same keyId and selector with a different apiKey throws, and a missing flavor
            // shows as <any-flavor> in the message.
            load(key("a", pkg = "com.a"), key("a", pkg = "com.a").replace("key-a", "key-other"))
        }
        assertTrue(conflict.message!!.contains("Conflicting key definitions for package='com.a', flavor='<any-flavor>' in ellarix.json"), conflict.message)
        val duplicate = assertThrows<IllegalStateException> {
            // Different keyIds whose package and flavor are equal after trimming throw, and the
            // message lists both ids.
            load(key("a", pkg = "com.a", flavor = "free"), key("b", pkg = "com.a ", flavor = " free"), key("c"))
        }
        assertTrue(duplicate.message!!.contains("Conflicting selectors: package='com.a', flavor='free' -> a, b."), duplicate.message)
        val defaults = assertThrows<IllegalStateException> {
            // Two keys with isDefault true fail; isDefault false does not count as a default.
            load(key("a", pkg = "com.a", default = true), key("b", pkg = "com.b", default = true), key("c", pkg = "com.c", default = false))
        }
        assertTrue(defaults.message!!.contains("Default keyIds: a, b."), defaults.message)
    }

    @Test
    fun `bad JSON or a key without its required fields does not parse`() {
        // Truncated JSON, a key without keyId and an empty file each return null rather than
        // throwing.
        listOf("""{"keys":[""", """{"keys":[{"appId":"a","apiKey":"k"}]}""", "").forEach { text ->
            val file = File(dir, "bad.json").apply { writeText(text) }
            assertNull(EllarixConfigUtils.tryParseEllarixConfig(file), text)
        }
    }
}
