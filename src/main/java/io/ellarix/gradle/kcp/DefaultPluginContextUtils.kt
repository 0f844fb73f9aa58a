/*
 * Resolves IR symbols for the Ellarix SDK's Compose helpers and for Compose UI layout modifiers
 * through the injected IrPluginContext, and classifies IrFunction call targets: Nav2 and Nav3
 * route builders, composables, Image, Icon and AsyncImage. Every symbol property is a custom
 * getter with no caching, so each read runs a fresh lookup and may report again. A failed lookup
 * takes one of three paths: an ERROR for critical SDK functions, a STRONG_WARNING for optional
 * ones, or silence for the route-args helpers and platform modifiers. Classification works only
 * from names, package FqNames and the Composable annotation.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.declarations.IrPackageFragment
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import java.util.Locale

/**
 * Default implementation of [PluginContextUtils]
 * which resolves the Ellarix SDK function symbols.
 */
@UnsafeDuringIrConstructionAPI
class DefaultPluginContextUtils(
    private val pluginContext: IrPluginContext,
    private val messageCollector: MessageCollector
) : PluginContextUtils {

    /**
     * Top-level callable ids with no owning class, so pluginContext.referenceFunctions finds
     * package-level functions named, for example, io.ellarix.sdk.compose.EllarixTrackScreen.
     */
    private val ellarixTrackScreenCallableId = CallableId(
        ellarixTrackEffectPackageName,
        ellarixTrackScreenIdentifier
    )

    // Composable-hosted helper. Resolved by the exact list of its regular
    // parameter names, so only the matching overload is picked.
    private val ellarixScreenHostCallableId = CallableId(
        ellarixTrackEffectPackageName,
        ellarixScreenHostIdentifier
    )

    private val ellarixTrackRememberCallableId = CallableId(
        ellarixTrackEffectPackageName,
        ellarixTrackRememberIdentifier
    )

    private val ellarixTrackEffectCallableId = CallableId(
        ellarixTrackEffectPackageName,
        ellarixTrackEffectIdentifier
    )

    /**
     * Both route-args helpers live in the internal package and are picked by parameter names in
     * the getters below, not by referenceSingleFunction.
     */
    private val extractEllarixRouteArgsOrNullCallableId = CallableId(
        ellarixComposeInternalPackageName,
        extractEllarixRouteArgsOrNullIdentifier
    )

    private val extractEllarixRouteArgsNav2CallableId = CallableId(
        ellarixComposeInternalPackageName,
        extractEllarixRouteArgsNav2Identifier
    )

    /**
     * The value is recomputed on every read, so a caller that reads it twice while the function is
     * missing gets two ERROR reports.
     */
    override val ellarixTrackScreenSymbol: IrSimpleFunctionSymbol? get() {
        // Marked critical, so a missing or ambiguous EllarixTrackScreen reports an ERROR.
        // Remember and effect lookups below only warn.
        return referenceSingleFunction(ellarixTrackScreenCallableId, true)
    }

    override val ellarixScreenHostSymbol: IrSimpleFunctionSymbol? get() {
        // The ten names must match the SDK signature in this exact order. Renaming, reordering,
        // adding or removing a regular parameter there makes this return null and report an ERROR.
        return referenceFunctionByRegularParameterNames(
            ellarixScreenHostCallableId,
            listOf(
                "name", "screenType", "rememberCount", "effectCount",
                "simpleName", "modifier", "sdk", "routeArgsProvider", "deepLinkPattern", "content",
            ),
            true,
        )
    }

    /**
     * Not critical, so a missing or overloaded EllarixTrackRemember gives a STRONG_WARNING and
     * null, and compilation continues.
     */
    override val ellarixTrackRememberSymbol: IrSimpleFunctionSymbol? get() {
        return referenceSingleFunction(ellarixTrackRememberCallableId, false)
    }

    override val ellarixTrackEffectSymbol: IrSimpleFunctionSymbol? get() {
        return referenceSingleFunction(ellarixTrackEffectCallableId, false)
    }

    override fun isNavGraphBuilderRouteCall(owner: IrFunction): Boolean {
        // Accepts the Nav2 `androidx.navigation.compose` route builders,
        // either by exact FqName or by package plus function name.
        return hasExactNav2RouteFqName(owner) ||
            isAndroidXNavigationComposeRouteCall(owner)
    }

    override fun isComposableFunction(owner: IrFunction): Boolean {
        // Any function whose parent FqName string starts with "androidx" is rejected even if it
        // carries @Composable. For example, androidx.compose.material.Text is not treated as
        // composable here, while a user composable in com.example.ui is.
        return !isAndroidX(owner) && owner.hasAnnotation(composableFqName)
    }

    /**
     * Both checks are exact. A function named Image in a sub-package such as
     * androidx.compose.foundation.layout does not match, because the package comparison is FqName
     * equality, not a prefix.
     */
    override fun isFoundationImage(owner: IrFunction, parent: IrPackageFragment): Boolean {
        return owner.name == imageIdentifier
            && parent.packageFqName == foundationPackageName
    }

    override fun isMaterialIcon(owner: IrFunction, parent: IrPackageFragment): Boolean {
        return owner.name == iconIdentifier
            && parent.packageFqName == materialPackageName
    }

    /**
     * Only the coil.compose package matches, with the same exact package rule as isFoundationImage
     * and isMaterialIcon.
     */
    override fun isCoilAsyncImage(owner: IrFunction, parent: IrPackageFragment): Boolean {
        return owner.name == asyncImageIdentifier
            && parent.packageFqName == coilPackageName
    }

    override fun referenceSingleFunction(
        callableId: CallableId,
        isCritical: Boolean
    ): IrSimpleFunctionSymbol? {
        // singleOrNull gives null both when nothing is found and when several overloads share the
        // id. With two EllarixTrackEffect overloads, this logs "EllarixTrackEffect has none or
        // several references." and returns null.
        return pluginContext.referenceFunctions(callableId).singleOrNull()
            ?: logSingleMatchError(callableId.callableName.asString(), isCritical)
    }

    /**
     * Resolve a specific overload among multiple functions sharing the same
     * [CallableId]. Picks the function whose **regular** (non-context, non-extension)
     * parameter names exactly match [parameterNames], in the same order.
     * Returns `null` when none or several functions match.
     */
    private fun referenceFunctionByRegularParameterNames(
        callableId: CallableId,
        parameterNames: List<String>,
        isCritical: Boolean = false,
        reportMissing: Boolean = true
    ): IrSimpleFunctionSymbol? {
        // Overloads are kept only when their regular names equal parameterNames as an ordered
        // List. If two overloads pass, singleOrNull still yields null and the missing path runs.
        return pluginContext.referenceFunctions(callableId)
            .filter { symbol ->
                val function = symbol.owner
                // function.parameters also holds dispatch, extension and context receivers.
                // Keeping only the Regular kind drops them, so extension fun Foo.bar(a: Int, b:
                // Int) yields ["a", "b"].
                val regularParameters = function.parameters
                    .filter { it.kind == IrParameterKind.Regular }
                    .map { it.name.asString() }
                regularParameters == parameterNames
            }
            .singleOrNull()
            ?: if (reportMissing) logSingleMatchError(callableId.callableName.asString(), isCritical) else null
    }

    override fun isComposeInstrumentationTargetFunc(
        irFunction: IrFunction,
        annotationModeEnabled: Boolean
    ): Boolean {
        // Delegates entirely to isComposableFunction, so functions in androidx packages are never
        // instrumentation targets.
        return isComposableFunction(irFunction)
    }

    override fun isNav3EntryCall(owner: IrFunction): Boolean {
        // This is a whole-FqName equality on the call target, independent of the Nav2 checks in
        // isNavGraphBuilderRouteCall.
        return owner.kotlinFqName == nav3EntryCallName
    }

    override val extractEllarixRouteArgsOrNullSymbol: IrSimpleFunctionSymbol? get() {
        // Single-parameter helper (`any`); a missing match is not reported.
        return referenceFunctionByRegularParameterNames(
            extractEllarixRouteArgsOrNullCallableId,
            listOf("any"),
            isCritical = false,
            reportMissing = false,
        )
    }

    override val extractEllarixRouteArgsNav2Symbol: IrSimpleFunctionSymbol? get() {
        // Nav2 helper taking the back stack entry; a missing match is not reported.
        return referenceFunctionByRegularParameterNames(
            extractEllarixRouteArgsNav2CallableId,
            listOf("backStackEntry"),
            isCritical = false,
            reportMissing = false,
        )
    }

    /**
     * referenceClass yields null when Modifier.Companion cannot be resolved, and nothing is
     * reported in that case.
     */
    override val modifierCompanionClass: IrClassSymbol?
        get() = pluginContext.referenceClass(modifierCompanionClassId)

    override val rememberEllarixVisibilityReporterSymbol: IrSimpleFunctionSymbol?
        get() = referenceSingleFunction(CallableId(ellarixTrackEffectPackageName, rememberEllarixVisibilityReporterIdentifier), false)

    // The platform modifiers only tell which Compose UI version is present, so a missing one is
    // not reported.
    override val onVisibilityChangedSymbol: IrSimpleFunctionSymbol?
        get() = pluginContext.referenceFunctions(CallableId(composeUiLayoutPackageName, onVisibilityChangedIdentifier)).firstOrNull()

    /**
     * firstOrNull, unlike singleOrNull, accepts the first of several overloads instead of treating
     * them as ambiguous.
     */
    override val onLayoutRectChangedSymbol: IrSimpleFunctionSymbol?
        get() = pluginContext.referenceFunctions(CallableId(composeUiLayoutPackageName, onLayoutRectChangedIdentifier)).firstOrNull()

    override val onGloballyPositionedSymbol: IrSimpleFunctionSymbol?
        get() = pluginContext.referenceFunctions(CallableId(composeUiLayoutPackageName, onGloballyPositionedIdentifier)).firstOrNull()

    /**
     * Both tier modifiers go through referenceSingleFunction as non-critical, so a missing one
     * gives a STRONG_WARNING.
     */
    override val ellarixVisibilityTier1Symbol: IrSimpleFunctionSymbol?
        get() = referenceSingleFunction(CallableId(ellarixTrackEffectPackageName, ellarixVisibilityTier1Identifier), false)

    override val ellarixVisibilityTier0Symbol: IrSimpleFunctionSymbol?
        get() = referenceSingleFunction(CallableId(ellarixTrackEffectPackageName, ellarixVisibilityTier0Identifier), false)

    /**
     * The generic return type lets callers use it after an elvis for any nullable result. It
     * always returns null after reporting.
     */
    private fun <T> logSingleMatchError(target: String, isCritical: Boolean): T? {
        // isCritical chooses the severity. An ERROR fails compilation, while a STRONG_WARNING lets
        // it continue.
        val type = if (isCritical) {
            CompilerMessageSeverity.ERROR
        } else {
            CompilerMessageSeverity.STRONG_WARNING
        }
        // Locale.ROOT keeps the message format independent of the build machine's default locale.
        messageCollector.report(
            type,
            String.format(
                Locale.ROOT,
                errorSingleMatch,
                target
            )
        )
        return null
    }

    private fun isAndroidX(owner: IrFunction): Boolean {
        // For a top-level function, the parent is its file or package fragment, so this is the
        // package name. For a member function, the parent is the class, so the class FqName is
        // used.
        val packageName = owner.parent.kotlinFqName.asString()
        // This is a plain string prefix test, so "androidx.navigation" and "androidx.compose.ui"
        // both count.
        return packageName.startsWith("androidx")
    }

    private fun isAndroidXNavigationComposeRouteCall(owner: IrFunction): Boolean {
        // A member function's parent is its class, whose FqName includes the class name, so only
        // top-level functions in androidx.navigation.compose match here.
        return owner.parent.kotlinFqName == navigationComposePackageName
            && owner.name in nav2RouteCallNames
    }

    private fun hasExactNav2RouteFqName(owner: IrFunction): Boolean {
        // This is set membership on the function's full FqName, so only
        // androidx.navigation.compose.composable and androidx.navigation.compose.dialog pass.
        return owner.kotlinFqName in nav2RouteCallFqNames
    }

    companion object {
        /**
         * With target "EllarixTrackEffect" this reads "EllarixTrackEffect has none or several
         * references."
         */
        private const val errorSingleMatch: String = "%s has none or several references."
        /**
         * This is the annotation FqName checked by hasAnnotation in isComposableFunction.
         */
        private val composableFqName = FqName("androidx.compose.runtime.Composable")
        /**
         * This package is shared by the screen, remember, effect, visibility reporter and tier
         * lookups.
         */
        private val ellarixTrackEffectPackageName = FqName("io.ellarix.sdk.compose")

        private val ellarixTrackScreenIdentifier: Name = Name.identifier("EllarixTrackScreen")
        private val ellarixScreenHostIdentifier: Name = Name.identifier("EllarixScreenHost")
        private val ellarixTrackRememberIdentifier: Name = Name.identifier("EllarixTrackRemember")
        private val ellarixTrackEffectIdentifier: Name = Name.identifier("EllarixTrackEffect")

        // Internal SDK helpers that extract route arguments.
        private val ellarixComposeInternalPackageName = FqName("io.ellarix.sdk.compose.internal")
        private val extractEllarixRouteArgsOrNullIdentifier: Name = Name.identifier("extractEllarixRouteArgsOrNull")
        // Nav2-specific helper that takes the back stack entry.
        private val extractEllarixRouteArgsNav2Identifier: Name = Name.identifier("extractEllarixRouteArgsNav2")

        // Nav2: exact `androidx.navigation.compose` route builders
        // (`composable` and `dialog`). Nav3's
        // `androidx.navigation3.runtime.EntryProviderScope.entry` is matched
        // separately by [nav3EntryCallName].
        private val composableCallName = FqName("androidx.navigation.compose.composable")
        private val dialogCallName = FqName("androidx.navigation.compose.dialog")

        /**
         * This set feeds hasExactNav2RouteFqName, and it must be kept in step with
         * nav2RouteCallNames used by the package-plus-name check.
         */
        private val nav2RouteCallFqNames = setOf(composableCallName, dialogCallName)

        private val navigationComposePackageName = FqName("androidx.navigation.compose")
        private val nav2RouteCallNames = setOf(Name.identifier("composable"), Name.identifier("dialog"))

        // Nav3 DSL marker. The `entry` extension lives on
        // `EntryProviderScope<KeyT>` in `androidx.navigation3.runtime`. Exact
        // FqName match keeps this branch from mis-firing on unrelated helpers
        // inside `androidx.navigation3`.
        private val nav3EntryCallName = FqName("androidx.navigation3.runtime.EntryProviderScope.entry")

        // Visibility tracking: `Modifier.Companion`, the platform modifiers in
        // `androidx.compose.ui.layout` and the SDK's reporter and tier modifiers.
        private val modifierCompanionClassId =
            ClassId(FqName("androidx.compose.ui"), Name.identifier("Modifier")).createNestedClassId(Name.identifier("Companion"))
        /**
         * These three names are looked up only in this package. A modifier with the same name
         * elsewhere is not found.
         */
        private val composeUiLayoutPackageName = FqName("androidx.compose.ui.layout")
        private val onVisibilityChangedIdentifier = Name.identifier("onVisibilityChanged")
        private val onLayoutRectChangedIdentifier = Name.identifier("onLayoutRectChanged")
        private val onGloballyPositionedIdentifier = Name.identifier("onGloballyPositioned")
        /**
         * This id and the two tier ids are built into CallableIds inside their getters on each
         * read, rather than stored as fields like the SDK callable ids above.
         */
        private val rememberEllarixVisibilityReporterIdentifier = Name.identifier("rememberEllarixVisibilityReporter")
        private val ellarixVisibilityTier1Identifier = Name.identifier("ellarixVisibilityTier1")
        private val ellarixVisibilityTier0Identifier = Name.identifier("ellarixVisibilityTier0")

        /**
         * Compared by exact equality with the parent package fragment's packageFqName in
         * isFoundationImage.
         */
        private val foundationPackageName = FqName("androidx.compose.foundation")
        private val imageIdentifier = Name.identifier("Image")

        /**
         * This is the Material package, not material3, since the comparison in isMaterialIcon is
         * exact.
         */
        private val materialPackageName = FqName("androidx.compose.material")
        private val iconIdentifier = Name.identifier("Icon")

        /**
         * Used with AsyncImage by isCoilAsyncImage.
         */
        private val coilPackageName = FqName("coil.compose")
        private val asyncImageIdentifier = Name.identifier("AsyncImage")
    }
}
