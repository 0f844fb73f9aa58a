// Stand-in for the SDK's key-selection rules (the SDK is not served by any registry): the members
// the config tasks and the key resolution call. The policy is the one the plugin states: package
// first, flavor only among keys of the same package, isDefault=true only as the final fallback.
package io.ellarix.sdk

/**
 * Shared key-selection and validation rules for ellarix.json entries of any type [T]; callers
 * describe each entry through a `selectorFor` function.
 */
object EllarixConfigSelector {

    /** The normalized constraints of one entry. A null constraint matches nothing by itself. */
    data class Selector(
        val applicationPackageName: String?,
        val flavor: String?,
        val isDefault: Boolean,
        val keyId: String,
    )

    /** How the selected entry was matched; NONE when nothing was selected. */
    enum class MatchTier {
        PACKAGE_AND_FLAVOR,
        PACKAGE_ONLY,
        FLAVOR_ONLY,
        SINGLE_UNCONSTRAINED,
        DEFAULT_FALLBACK,
        NONE,
    }

    /**
     * [selected] is null when no entry or several were left; [conflicting] then holds the entries
     * that stayed eligible together (empty when none did).
     */
    data class SelectionResult<T>(
        val selected: T?,
        val conflicting: List<T>,
        val tier: MatchTier,
    )

    enum class ValidationIssueCode {
        MULTIPLE_DEFAULTS,

        /** No longer reported: unconstrained keys are allowed in multi-key files. */
        UNCONSTRAINED_NON_DEFAULT_IN_MULTI_KEY,
        DUPLICATE_SELECTOR_SIGNATURE,
    }

    /** One rule broken by a list of entries, with the entries that break it. */
    data class ValidationIssue<T>(
        val code: ValidationIssueCode,
        val entries: List<T>,
    )

    /** Trims a package or flavor constraint; a blank one is no constraint (null). */
    fun normalizeConstraint(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The flavor part of an Android variant name: the flavors joined in order, each after the
     * first capitalized (["free", "staging"] gives "freeStaging"); null without flavors.
     */
    fun canonicalFlavorToken(productFlavors: List<String>): String? =
        productFlavors.mapNotNull(::normalizeConstraint)
            .mapIndexed { index, flavor -> if (index == 0) flavor else flavor.replaceFirstChar { it.uppercaseChar() } }
            .joinToString("")
            .ifEmpty { null }

    /**
     * Flavor values a key may name for this variant, most specific first: the variant name
     * ("freeDebug"), the canonical flavor ("free"), then the build type ("debug").
     */
    fun androidVariantFlavorCandidates(
        variantName: String?,
        canonicalFlavor: String?,
        buildTypeName: String?,
    ): List<String> = listOfNotNull(
        normalizeConstraint(variantName),
        normalizeConstraint(canonicalFlavor),
        normalizeConstraint(buildTypeName),
    ).distinct()

    fun normalizeSelector(
        applicationPackageName: String?,
        flavor: String?,
        isDefault: Boolean,
        keyId: String,
    ): Selector = Selector(normalizeConstraint(applicationPackageName), normalizeConstraint(flavor), isDefault, keyId)

    /**
     * The rules a key list breaks, in this order: more than one default key, then entries sharing
     * one package/flavor signature (the entries of every such group).
     */
    fun <T> validate(entries: List<T>, selectorFor: (T) -> Selector): List<ValidationIssue<T>> {
        val issues = mutableListOf<ValidationIssue<T>>()
        val defaults = entries.filter { selectorFor(it).isDefault }
        if (defaults.size > 1) {
            issues += ValidationIssue(ValidationIssueCode.MULTIPLE_DEFAULTS, defaults)
        }
        val duplicates = entries
            .groupBy { selectorFor(it).let { selector -> selector.applicationPackageName to selector.flavor } }
            .values
            .filter { it.size > 1 }
        if (duplicates.isNotEmpty()) {
            issues += ValidationIssue(ValidationIssueCode.DUPLICATE_SELECTOR_SIGNATURE, duplicates.flatten())
        }
        return issues
    }

    fun <T> selectForVariant(
        entries: List<T>,
        selectorFor: (T) -> Selector,
        applicationPackageName: String?,
        flavor: String?,
    ): SelectionResult<T> = selectForVariant(entries, selectorFor, applicationPackageName, listOfNotNull(flavor))

    /**
     * A single entry is selected whatever the hints. Otherwise the entries of the active package
     * decide: one is selected alone; several are refined by the flavor candidates in order, then by
     * the one among them without a flavor. When that resolves nothing, the sole default entry is
     * the fallback; failing that, several same-package entries are reported as conflicting.
     */
    fun <T> selectForVariant(
        entries: List<T>,
        selectorFor: (T) -> Selector,
        applicationPackageName: String?,
        flavorCandidates: List<String>,
    ): SelectionResult<T> {
        if (entries.size <= 1) return selectSingle(entries)
        val packageName = normalizeConstraint(applicationPackageName)
        val samePackage = if (packageName == null) {
            emptyList()
        } else {
            entries.filter { selectorFor(it).applicationPackageName == packageName }
        }
        if (samePackage.size == 1) return SelectionResult(samePackage.single(), emptyList(), MatchTier.PACKAGE_ONLY)
        if (samePackage.size > 1) {
            val flavorSteps = flavorCandidates.mapNotNull(::normalizeConstraint) + listOf(null)
            for (flavor in flavorSteps) {
                val matches = samePackage.filter { selectorFor(it).flavor == flavor }
                if (matches.size == 1) return SelectionResult(matches.single(), emptyList(), MatchTier.PACKAGE_AND_FLAVOR)
                if (matches.size > 1) return SelectionResult(null, matches, MatchTier.NONE)
            }
        }
        return selectDefault(entries, selectorFor, ambiguous = samePackage)
    }

    /**
     * Without a variant identity only a single entry or the sole default entry can be selected.
     */
    fun <T> selectForNonVariantCurrentConfig(
        entries: List<T>,
        selectorFor: (T) -> Selector,
    ): SelectionResult<T> {
        if (entries.size <= 1) return selectSingle(entries)
        return selectDefault(entries, selectorFor, ambiguous = emptyList())
    }

    private fun <T> selectSingle(entries: List<T>): SelectionResult<T> = when (val entry = entries.singleOrNull()) {
        null -> SelectionResult(null, emptyList(), MatchTier.NONE)
        else -> SelectionResult(entry, emptyList(), MatchTier.SINGLE_UNCONSTRAINED)
    }

    private fun <T> selectDefault(entries: List<T>, selectorFor: (T) -> Selector, ambiguous: List<T>): SelectionResult<T> {
        val defaults = entries.filter { selectorFor(it).isDefault }
        return when {
            defaults.size == 1 -> SelectionResult(defaults.single(), emptyList(), MatchTier.DEFAULT_FALLBACK)
            defaults.size > 1 -> SelectionResult(null, defaults, MatchTier.NONE)
            else -> SelectionResult(null, ambiguous, MatchTier.NONE)
        }
    }
}
