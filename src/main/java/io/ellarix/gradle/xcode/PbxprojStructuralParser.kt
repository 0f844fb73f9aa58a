/*
 * Reads pbxproj text line by line to pull shell-script build phases and native targets out of
 * their Begin/End section comments. Each finder slices one section, tracks the open object's UUID
 * in a reused property map, and hands each finished object to a builder that strips quotes and
 * types the values. checkExistingScript uses the shell-script finder to classify the single
 * Ellarix-related phase into a status. The object holds no mutable state between calls.
 */
package io.ellarix.gradle.xcode

internal object PbxprojStructuralParser {

    /**
     * Object keys are 24 uppercase hex characters; a match on the first 24 characters of a trimmed
     * line marks an object header.
     */
    private val UUID_PATTERN = Regex("[A-F0-9]{24}")
    private const val XCODE_UUID_LENGTH = 24

    /**
     * Parse PBXShellScriptBuildPhase section into structured entries.
     */
    fun findShellScriptEntries(content: String): List<ShellScriptEntry> {
        val entries = mutableListOf<ShellScriptEntry>()

        // Find the PBXShellScriptBuildPhase section
        val startIndex = content.indexOf("/* Begin PBXShellScriptBuildPhase section */")
        // A missing Begin or End marker yields an empty list, not an error; End is searched only
        // after Begin.
        if (startIndex == -1) return entries

        val endIndex = content.indexOf("/* End PBXShellScriptBuildPhase section */", startIndex)
        if (endIndex == -1) return entries

        val section = content.substring(startIndex, endIndex)

        // Parse entries using a simple state machine approach
        val lines = section.lines()
        var currentUuid: String? = null
        val currentEntry = mutableMapOf<String, String>()

        for (line in lines) {
            val trimmed = line.trim()

            // Look for entry start: UUID /* ... */ = {
            if (UUID_PATTERN.matches(trimmed.take(XCODE_UUID_LENGTH)) && line.contains(" = {")) {
                // A new header while an object is still open flushes that object, but only if it
                // collected properties, so an empty unterminated object is dropped.
                if (currentUuid != null && currentEntry.isNotEmpty()) {
                    entries.add(buildEntry(currentUuid, currentEntry))
                    currentEntry.clear()
                }
                currentUuid = trimmed.take(XCODE_UUID_LENGTH)
                continue
            }

            // Look for entry end
            if (trimmed == "};" && currentUuid != null) {
                entries.add(buildEntry(currentUuid, currentEntry))
                currentUuid = null
                currentEntry.clear()
                continue
            }

            // Parse key = value pairs
            if (trimmed.contains(" = ") && currentUuid != null) {
                // Splits on the first " = " only, so values containing that text stay whole.
                // Quotes are left for buildEntry to strip, and a repeated key keeps its last
                // value.
                val parts = trimmed.split(" = ", limit = 2)
                if (parts.size == 2) {
                    val key = parts[0].trim()
                    val value = parts[1].removeSuffix(";").trim()
                    currentEntry[key] = value
                }
            }
        }

        return entries
    }

    private fun buildEntry(uuid: String, properties: Map<String, String>): ShellScriptEntry {
        val name = properties["name"]?.let { it.removeSurrounding("\"") }
        val shellScript = properties["shellScript"]?.let {
            val raw = it.removeSurrounding("\"")
            unescapePlistString(raw)
        }
        // Missing or non-numeric flags become 0.
        val runOnly = properties["runOnlyForDeploymentPostprocessing"]?.toIntOrNull() ?: 0
        val showEnvVars = properties["showEnvVarsInLog"]?.toIntOrNull() ?: 0

        return ShellScriptEntry(
            uuid = uuid,
            name = name,
            shellScript = shellScript,
            runOnlyForDeploymentPostprocessing = runOnly,
            showEnvVarsInLog = showEnvVars
        )
    }

    /**
     * Unescapes pbxproj-style escape sequences.
     */
    private fun unescapePlistString(value: String): String {
        // Backslash pairs are hidden behind a NUL character first so their second backslash cannot
        // start another escape. The text backslash, backslash, n ends as a backslash and n, not a
        // newline.
        val placeholder = "\u0000"
        return value
            .replace("\\\\", placeholder) // temporarily replace \\ to avoid double-processing
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")
            .replace("\\\"", "\"")
            .replace(placeholder, "\\") // restore literal backslash
    }

    /**
     * Parse PBXNativeTarget section into structured entries.
     */
    fun findTargetEntries(content: String): List<TargetEntry> {
        val entries = mutableListOf<TargetEntry>()

        // Find the PBXNativeTarget section
        val startIndex = content.indexOf("/* Begin PBXNativeTarget section */")
        if (startIndex == -1) return entries

        val endIndex = content.indexOf("/* End PBXNativeTarget section */", startIndex)
        if (endIndex == -1) return entries

        val section = content.substring(startIndex, endIndex)

        val lines = section.lines()
        var currentUuid: String? = null
        val currentEntry = mutableMapOf<String, Any>()
        var isInBuildPhases = false
        val buildPhases = mutableListOf<String>()

        for (line in lines) {
            val trimmed = line.trim()

            // Look for entry start: UUID /* ... */ = {
            if (UUID_PATTERN.matches(trimmed.take(XCODE_UUID_LENGTH)) && line.contains(" = {")) {
                if (currentUuid != null) {
                    entries.add(buildTargetEntry(currentUuid, currentEntry))
                    currentEntry.clear()
                    buildPhases.clear()
                }
                currentUuid = trimmed.take(XCODE_UUID_LENGTH)
                isInBuildPhases = false
                continue
            }

            // Look for entry end
            if (trimmed == "};" && currentUuid != null && !isInBuildPhases) {
                entries.add(buildTargetEntry(currentUuid, currentEntry))
                currentUuid = null
                currentEntry.clear()
                buildPhases.clear()
                continue
            }

            // Start of buildPhases array
            if (trimmed.contains("buildPhases = (")) {
                isInBuildPhases = true
                continue
            }

            // End of buildPhases array
            if (trimmed == ");" && isInBuildPhases) {
                currentEntry["buildPhases"] = buildPhases.toList()
                isInBuildPhases = false
                continue
            }

            // Parse build phases UUIDs
            if (isInBuildPhases && UUID_PATTERN.find(trimmed) != null) {
                UUID_PATTERN.find(trimmed)?.let { buildPhases.add(it.value) }
                continue
            }

            // Parse other properties
            if (trimmed.contains(" = ") && !isInBuildPhases && currentUuid != null) {
                val parts = trimmed.split(" = ", limit = 2)
                if (parts.size == 2) {
                    val key = parts[0].trim()
                    val value = parts[1].removeSuffix(";").trim()
                    currentEntry[key] = value
                }
            }
        }

        return entries
    }

    private fun buildTargetEntry(uuid: String, properties: Map<String, Any>): TargetEntry {
        val name = (properties["name"] as? String)?.removeSurrounding("\"")
        @Suppress("UNCHECKED_CAST")
        val buildPhases = properties["buildPhases"] as? List<String> ?: emptyList()
        val productType = (properties["productType"] as? String)?.removeSurrounding("\"")

        return TargetEntry(
            uuid = uuid,
            name = name,
            buildPhases = buildPhases,
            productType = productType
        )
    }

    /**
     * Check existing script status.
     */
    fun checkExistingScript(
        content: String,
        expectedModule: String,
        latestVersion: Int = EllarixXcodeScriptContract.SCRIPT_VERSION
    ): ExistingScriptStatus {
        val entries = findShellScriptEntries(content).filter {
            it.name?.contains("Ellarix", ignoreCase = true) == true ||
            it.shellScript?.contains("uploadDsymFile") == true
        }

        if (entries.isEmpty()) return ExistingScriptStatus.NotFound
        // More than one matching phase is reported as Ambiguous with every match, rather than
        // picking one.
        if (entries.size > 1) return ExistingScriptStatus.Ambiguous(entries)

        val entry = entries.first()
        val foundModule = entry.extractModule()
        val scriptVersion = entry.extractScriptVersion()

        // Checks run in order, so a disabled phase is reported as Disabled even if its module or
        // version is also off. For example, a matching module with script version 2 and latest 3
        // gives Outdated(uuid, 2, 3, entry), and a missing version is reported as 0.
        return when {
            entry.isDisabled() -> ExistingScriptStatus.Disabled(entry.uuid, entry)
            foundModule == null -> ExistingScriptStatus.NotFound
            !ModuleNormalizer.matches(foundModule, expectedModule) -> ExistingScriptStatus.WrongModule(
                entry.uuid, foundModule, expectedModule, entry
            )
            scriptVersion == null || scriptVersion < latestVersion -> ExistingScriptStatus.Outdated(
                entry.uuid, scriptVersion ?: 0, latestVersion, entry
            )
            else -> ExistingScriptStatus.CorrectModule(entry.uuid, entry)
        }
    }
}
