/*
 * Declares what the IR transformers read from the plugin context: nullable symbols for the calls
 * they insert, and predicates that classify an IrFunction. Any symbol may be null, so a caller has
 * to handle that, as buildRouteArgsProviderLambda does by returning null. The image predicates
 * also take the package fragment, so they decide on both the function and where it is declared.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.declarations.IrPackageFragment
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.name.CallableId

/**
 * Resolves the SDK and Compose symbols the transformers call, and tells which calls they match.
 * Each symbol is null when the compiled module cannot see it.
 */
interface PluginContextUtils {
    /**
     * These are the symbols the transformers build calls to. Each one is nullable on its own, so
     * every use needs its own null check.
     */
    val ellarixTrackScreenSymbol: IrSimpleFunctionSymbol?
    val ellarixScreenHostSymbol: IrSimpleFunctionSymbol?
    val ellarixTrackRememberSymbol: IrSimpleFunctionSymbol?
    val ellarixTrackEffectSymbol: IrSimpleFunctionSymbol?
    val extractEllarixRouteArgsOrNullSymbol: IrSimpleFunctionSymbol?
    val extractEllarixRouteArgsNav2Symbol: IrSimpleFunctionSymbol?

    // Visibility tracking: the `Modifier.Companion` class, the SDK reporter factory, the platform
    // modifiers whose presence picks the tier, and the SDK modifiers of the lower tiers.
    val modifierCompanionClass: IrClassSymbol?
    val rememberEllarixVisibilityReporterSymbol: IrSimpleFunctionSymbol?
    val onVisibilityChangedSymbol: IrSimpleFunctionSymbol?
    val onLayoutRectChangedSymbol: IrSimpleFunctionSymbol?
    val onGloballyPositionedSymbol: IrSimpleFunctionSymbol?
    val ellarixVisibilityTier1Symbol: IrSimpleFunctionSymbol?
    val ellarixVisibilityTier0Symbol: IrSimpleFunctionSymbol?

    fun isNavGraphBuilderRouteCall(owner: IrFunction): Boolean
    fun isNav3EntryCall(owner: IrFunction): Boolean
    fun isComposableFunction(owner: IrFunction): Boolean
    fun isFoundationImage(owner: IrFunction, parent: IrPackageFragment): Boolean
    fun isMaterialIcon(owner: IrFunction, parent: IrPackageFragment): Boolean
    fun isCoilAsyncImage(owner: IrFunction, parent: IrPackageFragment): Boolean
    /**
     * The caller passes in the annotation flag, so the same function can be a target in one mode
     * and not in the other.
     */
    fun isComposeInstrumentationTargetFunc(irFunction: IrFunction, annotationModeEnabled: Boolean): Boolean
    /**
     * isCritical is passed with each lookup. The result stays nullable, so even a critical lookup
     * must be null-checked by the caller.
     */
    fun referenceSingleFunction(callableId: CallableId, isCritical: Boolean): IrSimpleFunctionSymbol?
}
