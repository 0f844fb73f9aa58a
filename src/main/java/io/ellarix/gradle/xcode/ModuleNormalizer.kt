package io.ellarix.gradle.xcode

internal object ModuleNormalizer {
    /**
     * Normalizes a Gradle module path by dropping the leading colon
     * and replacing the remaining colons with slashes.
     *
     * Examples:
     *   ":app" -> "app"
     *   "app" -> "app"
     *   ":nested:module" -> "nested/module"
     */
    fun normalize(module: String): String =
        module.removePrefix(":").replace(":", "/")

    /**
     * Compares after normalizing, so ":app" matches "app" and ":a:b" matches "a/b".
     */
    fun matches(module1: String, module2: String): Boolean =
        normalize(module1) == normalize(module2)

    /**
     * Validates that a module path only contains alphanumeric characters,
     * colons, slashes, underscores, and hyphens.
     */
    fun isValidModulePath(module: String): Boolean =
        module.matches(Regex("^[a-zA-Z0-9:/_-]+$"))

    /**
     * Reverses normalize, so "a/b" becomes ":a:b". An empty path maps to the root project ":".
     */
    fun toGradlePath(normalizedPath: String): String {
        if (normalizedPath.isEmpty()) return ":"
        return ":" + normalizedPath.replace("/", ":")
    }
}
