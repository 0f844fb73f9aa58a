/*
 * Pulls answers out of Xcode project file text: the module named by the embed-and-sign script,
 * framework search path prefixes, whether an Ellarix or dSYM-upload phase exists, and which target
 * to use. Three of the four methods re-parse the whole content through PbxprojStructuralParser, so
 * no call order is needed.
 */
package io.ellarix.gradle.xcode

/**
 * Facade over PbxprojStructuralParser.
 * Use PbxprojStructuralParser directly for new code.
 */
@Deprecated("Use PbxprojStructuralParser instead", ReplaceWith("PbxprojStructuralParser"))
object PbxprojParser {

    fun parseEmbedAndSignModule(content: String): String? {
        val scripts = PbxprojStructuralParser.findShellScriptEntries(content)
        // Takes the first shell phase whose script mentions embedAndSignAppleFrameworkForXcode. A
        // phase with a null script counts as no match, and the result is null when nothing
        // matches.
        return scripts.find { it.shellScript?.contains("embedAndSignAppleFrameworkForXcode") == true }
            ?.extractModule()
    }

    fun parseFrameworkSearchPaths(content: String): List<String> {
        // Captures the path between any ../ prefixes and /build/xcode-frameworks. For example,
        // $(SRCROOT)/../shared/build/xcode-frameworks gives shared. Duplicates keep their
        // first-seen order.
        return FRAMEWORK_SEARCH_PATHS_PATTERN.findAll(content)
            .map { it.groupValues[1].trim('/') }
            .distinct()
            .toList()
    }

    fun isAlreadyInjected(content: String): Boolean {
        val scripts = PbxprojStructuralParser.findShellScriptEntries(content)
        return scripts.any {
            it.name?.contains("Ellarix", ignoreCase = true) == true ||
            it.shellScript?.contains("uploadDsymFile") == true
        }
    }

    fun findTargetWithEmbedAndSign(content: String): String? {
        val scripts = PbxprojStructuralParser.findShellScriptEntries(content)
        val embedScript = scripts.find {
            it.shellScript?.contains("embedAndSignAppleFrameworkForXcode") == true
        }
        
        if (embedScript != null) {
            val targets = PbxprojStructuralParser.findTargetEntries(content)
            val target = targets.find { it.includesBuildPhase(embedScript.uuid) }
            if (target != null) {
                return target.uuid
            }
        }

        // Reached when there is no embed script or no target lists it; falls back to the first
        // application target, else null.
        val targets = PbxprojStructuralParser.findTargetEntries(content)
        return targets.find { it.isApplicationTarget() }?.uuid
    }

    private val FRAMEWORK_SEARCH_PATHS_PATTERN = Regex(
        """\$\((?:SRCROOT|PROJECT_DIR)\)/(?:\.\./)*(.+?)/build/xcode-frameworks"""
    )
}
