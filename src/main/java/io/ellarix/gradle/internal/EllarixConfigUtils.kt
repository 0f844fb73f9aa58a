/*
 * Turns parsed ellarix.json key lists into checked, deduplicated ApplicationConfig lists, picks
 * the key for a build variant or for a non-variant build, and builds the log and error text around
 * that choice. Keys pass through normalizeConfigKeys first, which folds repeats and throws on
 * conflicts or the first validation issue. The selectVariantConfig overloads or
 * selectNonVariantCurrentConfig then return a SelectionResult, whose tier drives
 * describeSelectedKey. The object holds no state; every call works only on the lists passed in.
 */
package io.ellarix.gradle.internal

import io.ellarix.sdk.ApplicationConfig
import io.ellarix.sdk.Files
import io.ellarix.sdk.EllarixConfigSelector
import io.ellarix.sdk.ProjectConfig
import java.io.File

/**
 * Adapts the shared EllarixConfigSelector rules to ApplicationConfig entries for the Gradle side.
 * Selection, validation and conflict messages all go through selectorFor, so they agree on what a
 * key's package and flavor are.
 */
internal object EllarixConfigUtils {
    fun canonicalFlavorToken(productFlavors: List<String>): String? {
        return EllarixConfigSelector.canonicalFlavorToken(productFlavors)
    }

    /**
     * Builds the flavor candidate list from the variant and build type names, with the product
     * flavors first folded into the one canonical token from canonicalFlavorToken, so callers pass
     * raw flavor names.
     */
    fun androidVariantFlavorCandidates(
        variantName: String?,
        productFlavors: List<String>,
        buildTypeName: String?,
    ): List<String> {
        return EllarixConfigSelector.androidVariantFlavorCandidates(
            variantName = variantName,
            canonicalFlavor = canonicalFlavorToken(productFlavors),
            buildTypeName = buildTypeName,
        )
    }

    fun findDefaultKeys(keys: List<ApplicationConfig>): List<ApplicationConfig> {
        return keys.filter { it.isDefault == true }
    }

    /**
     * Returns an empty list when normalizeConstraint yields null for the requested package, so
     * keys with no package never count as exact matches for a missing package. Otherwise both
     * sides are normalized before the comparison.
     */
    fun findExactPackageMatches(
        keys: List<ApplicationConfig>,
        applicationPackageName: String?,
    ): List<ApplicationConfig> {
        val normalizedPackageName = EllarixConfigSelector.normalizeConstraint(applicationPackageName) ?: return emptyList()
        return keys.filter { EllarixConfigSelector.normalizeConstraint(it.applicationPackageName) == normalizedPackageName }
    }

    /**
     * Any failure, whether reading the file or decoding its JSON, gives null rather than an
     * exception, so the caller cannot tell a missing file from a malformed one.
     */
    fun tryParseEllarixConfig(file: File): ProjectConfig? = try {
        Files.json.decodeFromString<ProjectConfig>(file.readText())
    } catch (e: Exception) {
        null
    }

    fun normalizeConfigKeys(keys: List<ApplicationConfig>, sourceLabel: String): List<ApplicationConfig> {
        // Keys are deduplicated per package/flavor/keyId slot; identical repeats are ignored.
        val normalizedKeys = linkedMapOf<Triple<String?, String?, String>, ApplicationConfig>()
        // Equality is tested on the normalized copy, so two entries that differ only in raw
        // package or flavor spelling, as normalizeConstraint sees it, count as identical repeats.
        // Entries with the same slot but a different apiKey, appId or other field throw
        // IllegalStateException through error().
        keys.forEach { key ->
            val normalizedKey = normalizeKey(key)
            // The flavor goes into the slot as orEmpty(), so a null flavor and an empty one share
            // a slot, while the package stays nullable.
            val slotId = Triple(
                normalizedKey.applicationPackageName,
                normalizedKey.flavor.orEmpty(),
                normalizedKey.keyId,
            )
            val existing = normalizedKeys[slotId]
            if (existing == null) {
                normalizedKeys[slotId] = normalizedKey
            } else if (existing != normalizedKey) {
                error(
                    buildString {
                        append("[Ellarix] Conflicting key definitions for ")
                        append(describeSelector(normalizedKey))
                        append(" in ")
                        append(sourceLabel)
                        append(":\n")
                        append("  - existing: apiKey='")
                        append(apiKeyPreview(existing.apiKey))
                        append("', appId='")
                        append(existing.appId)
                        append("'\n")
                        append("  - incoming: apiKey='")
                        append(apiKeyPreview(normalizedKey.apiKey))
                        append("', appId='")
                        append(normalizedKey.appId)
                        append("'\n")
                        append("Remove the duplicate entry or make the keys distinct by applicationPackageName/flavor.")
                    },
                )
            }
        }
        // The values keep first-insertion order because the map is a LinkedHashMap. Only the first
        // validation issue is reported, so a file with several problems shows them one at a time.
        val dedupedKeys = normalizedKeys.values.toList()
        EllarixConfigSelector.validate(dedupedKeys, ::selectorFor).firstOrNull()?.let { issue ->
            error(formatValidationIssue(issue, sourceLabel))
        }
        return dedupedKeys
    }

    fun selectVariantConfig(
        keys: List<ApplicationConfig>,
        applicationPackageName: String?,
        flavor: String?,
    ): EllarixConfigSelector.SelectionResult<ApplicationConfig> {
        return EllarixConfigSelector.selectForVariant(keys, ::selectorFor, applicationPackageName, flavor)
    }

    fun selectVariantConfig(
        keys: List<ApplicationConfig>,
        applicationPackageName: String?,
        flavorCandidates: List<String>,
    ): EllarixConfigSelector.SelectionResult<ApplicationConfig> {
        return EllarixConfigSelector.selectForVariant(keys, ::selectorFor, applicationPackageName, flavorCandidates)
    }

    fun selectNonVariantCurrentConfig(
        keys: List<ApplicationConfig>,
    ): EllarixConfigSelector.SelectionResult<ApplicationConfig> {
        return EllarixConfigSelector.selectForNonVariantCurrentConfig(keys, ::selectorFor)
    }

    /**
     * The backslash must be replaced first; otherwise the backslashes added by the later
     * replacements would be doubled again. The dollar sign is escaped so a generated literal does
     * not start a string template. For example, a"$b becomes a\"\$b.
     */
    fun escapeForKotlinString(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("$", "\\$")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }

    /**
     * Only the package and flavor are rewritten; keyId, apiKey, appId and isDefault are kept in
     * the copy, so equality checks still see those fields.
     */
    private fun normalizeKey(key: ApplicationConfig): ApplicationConfig {
        return key.copy(
            applicationPackageName = EllarixConfigSelector.normalizeConstraint(key.applicationPackageName),
            flavor = EllarixConfigSelector.normalizeConstraint(key.flavor),
        )
    }

    /**
     * Every selection, validation and description step goes through this one mapping. A null
     * isDefault is treated as false.
     */
    private fun selectorFor(key: ApplicationConfig): EllarixConfigSelector.Selector {
        return EllarixConfigSelector.normalizeSelector(
            applicationPackageName = key.applicationPackageName,
            flavor = key.flavor,
            isDefault = key.isDefault == true,
            keyId = key.keyId,
        )
    }

    /**
     * Builds the message thrown by normalizeConfigKeys. The when covers every ValidationIssueCode
     * with no else branch, so it must be extended whenever that enum gains a code.
     */
    private fun formatValidationIssue(
        issue: EllarixConfigSelector.ValidationIssue<ApplicationConfig>,
        sourceLabel: String,
    ): String {
        return when (issue.code) {
            EllarixConfigSelector.ValidationIssueCode.MULTIPLE_DEFAULTS ->
                buildString {
                    append("[Ellarix] Invalid ellarix.json in ")
                    append(sourceLabel)
                    append(": multiple keys are marked isDefault=true. ")
                    append("Exactly one default key is allowed. Default keyIds: ")
                    append(issue.entries.joinToString(", ") { it.keyId })
                    append('.')
                }

            EllarixConfigSelector.ValidationIssueCode.UNCONSTRAINED_NON_DEFAULT_IN_MULTI_KEY ->
                buildString {
                    append("[Ellarix] Invalid ellarix.json in ")
                    append(sourceLabel)
                    append(": deprecated validation rejected unconstrained keys. ")
                    append("This selector issue is kept only for binary compatibility. ")
                    append("Rejected keyIds: ")
                    append(issue.entries.joinToString(", ") { it.keyId })
                    append('.')
                }

            // Groups the flagged entries by their normalized package and flavor pair and keeps
            // only the groups that clash. For example, keys k1 and k2 that are both for package
            // 'a', flavor 'free' give "package='a', flavor='free' -> k1, k2". Several such groups
            // are joined with "; ".
            EllarixConfigSelector.ValidationIssueCode.DUPLICATE_SELECTOR_SIGNATURE -> {
                val duplicates = issue.entries
                    .groupBy { selectorFor(it).applicationPackageName to selectorFor(it).flavor }
                    .values
                    .filter { it.size > 1 }
                    .joinToString("; ") { entries ->
                        "${describeSelector(entries.first())} -> ${entries.joinToString(", ") { it.keyId }}"
                    }
                buildString {
                    append("[Ellarix] Invalid ellarix.json in ")
                    append(sourceLabel)
                    append(": selector signatures must be unique. ")
                    append("Conflicting selectors: ")
                    append(duplicates)
                    append('.')
                }
            }
        }
    }

    /**
     * Works on the normalized selector rather than the raw fields, so the text matches what
     * selection compared. A missing constraint is shown as a wildcard label.
     */
    fun describeSelector(key: ApplicationConfig): String {
        val normalized = selectorFor(key)
        val packageLabel = normalized.applicationPackageName ?: "<any-package>"
        val flavorLabel = normalized.flavor ?: "<any-flavor>"
        return "package='$packageLabel', flavor='$flavorLabel'"
    }

    fun describeFlavorCandidates(flavorCandidates: List<String>): String {
        return flavorCandidates.ifEmpty { listOf("<none>") }.joinToString(" -> ")
    }

    /**
     * A key count of 1 wins over the tier, so a lone key always reads "single-key", whatever tier
     * the selector reported. FLAVOR_ONLY and SINGLE_UNCONSTRAINED share that same label.
     */
    fun describeSelectionReason(
        selection: EllarixConfigSelector.SelectionResult<ApplicationConfig>,
        keyCount: Int,
    ): String = when {
        keyCount == 1 -> "single-key"
        else -> when (selection.tier) {
            EllarixConfigSelector.MatchTier.PACKAGE_AND_FLAVOR -> "package-and-flavor"
            EllarixConfigSelector.MatchTier.PACKAGE_ONLY -> "package"
            EllarixConfigSelector.MatchTier.FLAVOR_ONLY -> "single-key"
            EllarixConfigSelector.MatchTier.SINGLE_UNCONSTRAINED -> "single-key"
            EllarixConfigSelector.MatchTier.DEFAULT_FALLBACK -> "default"
            EllarixConfigSelector.MatchTier.NONE -> "none"
        }
    }

    private fun describeSelectionDecision(
        keys: List<ApplicationConfig>,
        key: ApplicationConfig,
        selection: EllarixConfigSelector.SelectionResult<ApplicationConfig>,
        activePackageName: String?,
        flavorCandidates: List<String>,
    ): String {
        val activePackage = activePackageName?.takeIf { it.isNotBlank() }
        if (keys.size == 1) {
            return "single key in ellarix.json; package/flavor hints are not required"
        }

        // The match count is computed for every tier but appears only in the PACKAGE_AND_FLAVOR
        // message.
        val packageMatches = findExactPackageMatches(keys, activePackageName)
        return when (selection.tier) {
            EllarixConfigSelector.MatchTier.PACKAGE_AND_FLAVOR ->
                "package-first found ${packageMatches.size} exact package matches; ordered flavor candidates '${describeFlavorCandidates(flavorCandidates)}' selected flavor='${key.flavor ?: "<any-flavor>"}'"

            EllarixConfigSelector.MatchTier.PACKAGE_ONLY ->
                "package-first found one exact package match for activePackage='${activePackage ?: "<none>"}'; flavor refinement and default fallback were not used"

            EllarixConfigSelector.MatchTier.DEFAULT_FALLBACK ->
                "no package/flavor match resolved activePackage='${activePackage ?: "<none>"}' with candidates '${describeFlavorCandidates(flavorCandidates)}'; selected the sole isDefault=true key"

            EllarixConfigSelector.MatchTier.FLAVOR_ONLY,
            EllarixConfigSelector.MatchTier.SINGLE_UNCONSTRAINED,
                -> "single key in ellarix.json; package/flavor hints are not required"

            EllarixConfigSelector.MatchTier.NONE -> "no key selected"
        }
    }

    /**
     * Combines the key's identity, its selector, the short reason label and the longer decision
     * text into one line. The apiKey is passed through apiKeyPreview here, as in the conflict
     * message, and not written out raw.
     */
    fun describeSelectedKey(
        keys: List<ApplicationConfig>,
        key: ApplicationConfig,
        selection: EllarixConfigSelector.SelectionResult<ApplicationConfig>,
        activePackageName: String?,
        flavorCandidates: List<String>,
    ): String {
        val decision = describeSelectionDecision(
            keys = keys,
            key = key,
            selection = selection,
            activePackageName = activePackageName,
            flavorCandidates = flavorCandidates,
        )
        return buildString {
            append("keyId='")
            append(key.keyId)
            append("', appId='")
            append(key.appId)
            append("', apiKey='")
            append(apiKeyPreview(key.apiKey))
            append("', ")
            append(describeSelector(key))
            append(", isDefault=")
            append(key.isDefault == true)
            append(", reason='")
            append(describeSelectionReason(selection, keys.size))
            append("', activePackage='")
            append(activePackageName?.takeIf { it.isNotBlank() } ?: "<none>")
            append("', flavorCandidates='")
            append(describeFlavorCandidates(flavorCandidates))
            append("', decision='")
            append(decision)
            append('\'')
        }
    }
}
