/*
 * Adds a visibility-tracking modifier to a composable content lambda by rewriting its IR in place.
 * First, resolveVisibilityTrackingSymbols picks the highest available tracking tier. Then
 * injectVisibilityTrackingModifier finds one target call: a materialize call if present, otherwise
 * the first call with a Modifier-typed regular parameter. It builds a tracking-modifier call whose
 * extension receiver is the call's existing modifier and stores that call back into the same
 * argument slot. When the argument was omitted, the Modifier companion object is built
 * reflectively and used as the receiver.
 */
package io.ellarix.gradle.kcp

import java.lang.reflect.Constructor

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrComposite
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrGetObjectValueImpl
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.visitors.IrVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid
import org.jetbrains.kotlin.name.FqName

/**
 * Matched against the fully qualified class name of each parameter's type to find the modifier
 * slot.
 */
private const val MODIFIER_FQ_NAME = "androidx.compose.ui.Modifier"
/**
 * A call whose callee has this name is preferred over any other modifier-accepting call.
 */
private const val MATERIALIZE_MODIFIER_FQ_NAME = "androidx.compose.ui.materialize"
private const val IR_ELEMENT_CONSTRUCTOR_INDICATOR_CLASS = "org.jetbrains.kotlin.ir.util.IrElementConstructorIndicator"
/**
 * Both thresholds are passed only in the Tier2 branch, as minDurationMs and minFractionVisible.
 */
private const val VISIBILITY_MIN_DURATION_MS = 500L
private const val VISIBILITY_MIN_FRACTION = 0.5f

// Marker object required by the IR element constructors, loaded reflectively.
private val irElementConstructorIndicator: Any by lazy {
    // Reads a static field with a null receiver, and the lazy delegate defers the lookup until the
    // first companion reference is built; Class.forName throws if the class is not on the
    // classpath.
    Class.forName(IR_ELEMENT_CONSTRUCTOR_INDICATOR_CLASS).getField("INSTANCE").get(null)
}

// The five-argument IrGetObjectValueImpl constructor, made accessible for reflective use.
private val objectValueExpressionConstructor: Constructor<*> by lazy {
    // single throws unless exactly one declared constructor takes five parameters;
    // modifierCompanionExpression must pass arguments in that constructor's order.
    IrGetObjectValueImpl::class.java.declaredConstructors.single { it.parameterTypes.size == 5 }.apply {
        isAccessible = true
    }
}

/**
 * Compared with the class of a composite's type in isAbsentModifier.
 */
private val kotlinNothingFqName = FqName("kotlin.Nothing")

internal fun resolveVisibilityTrackingSymbols(
    pluginContextUtils: PluginContextUtils,
): VisibilityTrackingSymbols? {
    // Every tier needs the companion class and the reporter factory, so if either is missing,
    // tracking is off entirely.
    val modifierClass = pluginContextUtils.modifierCompanionClass ?: return null
    val reporterFactory = pluginContextUtils.rememberEllarixVisibilityReporterSymbol ?: return null

    // Tiers are tried from highest to lowest: when the visibility-changed symbol exists, it
    // becomes the tracking modifier itself.
    pluginContextUtils.onVisibilityChangedSymbol?.let { changedSymbol ->
        return VisibilityTrackingSymbols(
            modifierCompanionClassSymbol = modifierClass,
            rememberVisibilityReporterSymbol = reporterFactory,
            trackingModifierSymbol = changedSymbol,
            tier = VisibilityTrackingTier.Tier2,
        )
    }

    if (pluginContextUtils.onLayoutRectChangedSymbol != null) {
        // Once the layout-rect callback is present, a missing tier-1 helper returns null instead
        // of falling through to tier 0.
        val tier1Symbol = pluginContextUtils.ellarixVisibilityTier1Symbol ?: return null
        return VisibilityTrackingSymbols(
            modifierCompanionClassSymbol = modifierClass,
            rememberVisibilityReporterSymbol = reporterFactory,
            trackingModifierSymbol = tier1Symbol,
            tier = VisibilityTrackingTier.Tier1,
        )
    }

    if (pluginContextUtils.onGloballyPositionedSymbol != null) {
        val tier0Symbol = pluginContextUtils.ellarixVisibilityTier0Symbol ?: return null
        return VisibilityTrackingSymbols(
            modifierCompanionClassSymbol = modifierClass,
            rememberVisibilityReporterSymbol = reporterFactory,
            trackingModifierSymbol = tier0Symbol,
            tier = VisibilityTrackingTier.Tier0,
        )
    }

    // None of the three layout callbacks is available.
    return null
}

/**
 * Returns true only when symbols were resolved, a target call was found and its modifier argument
 * was replaced; otherwise the lambda is left unchanged.
 */
internal fun injectVisibilityTrackingModifier(
    contentLambda: IrFunctionExpression,
    pluginContext: IrPluginContext,
    visibilityTrackingSymbols: VisibilityTrackingSymbols?,
): Boolean {
    val symbols = visibilityTrackingSymbols ?: return false
    val target = findVisibilityModifierTarget(contentLambda) ?: return false
    // The builder is scoped to the lambda's own function symbol, so the new calls belong to that
    // function.
    val builder =
        DeclarationIrBuilder(
            pluginContext,
            contentLambda.function.symbol,
        )
    // The existing argument may be null if the slot is empty; it becomes the receiver of the
    // tracking call, so modifiers already in the chain are kept.
    val trackingModifier = buildTrackingModifierExpression(
        builder = builder,
        pluginContext = pluginContext,
        currentModifier = target.call.arguments.getOrNull(target.modifierParameterIndex),
        symbols = symbols,
    )
    // Overwrites the argument in place, mutating the caller's IR tree.
    target.call.arguments[target.modifierParameterIndex] = trackingModifier
    return true
}

/**
 * A materialize call wins even when another modifier-accepting call comes earlier in traversal
 * order.
 */
private fun findVisibilityModifierTarget(
    contentLambda: IrFunctionExpression,
): ModifierInjectionTarget? =
    findMaterializeModifierCall(contentLambda)
        ?: findFirstModifierAcceptingCall(contentLambda)

private fun findMaterializeModifierCall(
    contentLambda: IrFunctionExpression,
): ModifierInjectionTarget? {
    // The visitor writes into this captured variable, and the first match sticks because visitCall
    // returns early once it is set.
    var target: ModifierInjectionTarget? = null
    contentLambda.acceptChildrenVoid(object : IrVisitorVoid() {
        // Recursing into children reaches calls nested in blocks, branches and inner lambdas.
        override fun visitElement(element: IrElement) {
            element.acceptChildrenVoid(this)
        }

        override fun visitCall(expression: IrCall) {
            if (target != null) {
                return
            }
            val callee = expression.symbol.owner
            // first() throws if the callee has no regular parameter; indexOf maps that parameter
            // back to its position in the full list, which is also its index in arguments.
            if (callee.kotlinFqName.asString() == MATERIALIZE_MODIFIER_FQ_NAME) {
                // A matched call's own arguments are not searched further.
                // The Composer receiver comes first in arguments; the modifier is the first regular parameter.
                target = ModifierInjectionTarget(expression, callee.parameters.indexOf(callee.regularParameters().first()))
                return
            }
            // Only unmatched calls have their arguments and children searched.
            super.visitCall(expression)
        }
    })
    return target
}

private fun findFirstModifierAcceptingCall(
    contentLambda: IrFunctionExpression,
): ModifierInjectionTarget? {
    var target: ModifierInjectionTarget? = null
    contentLambda.acceptChildrenVoid(object : IrVisitorVoid() {
        override fun visitElement(element: IrElement) {
            element.acceptChildrenVoid(this)
        }

        override fun visitCall(expression: IrCall) {
            if (target != null) {
                return
            }
            val callee = expression.symbol.owner
            // Indexes the full parameter list, receivers included, so the index matches arguments;
            // only Regular parameters count, so a Modifier-typed extension receiver is skipped.
            // For f(receiver, text, modifier) the result is 2.
            val modifierParameterIndex =
                callee.parameters.indexOfFirst { parameter ->
                    parameter.kind == IrParameterKind.Regular && parameter.type.classOrNull?.owner?.kotlinFqName?.asString() == MODIFIER_FQ_NAME
                }
            // The traversal visits outer calls first, so an enclosing call with a modifier beats
            // any call nested in its lambda argument.
            if (modifierParameterIndex >= 0) {
                target = ModifierInjectionTarget(expression, modifierParameterIndex)
                return
            }
            super.visitCall(expression)
        }
    })
    return target
}

private fun buildTrackingModifierExpression(
    builder: DeclarationIrBuilder,
    pluginContext: IrPluginContext,
    currentModifier: IrExpression?,
    symbols: VisibilityTrackingSymbols,
): IrExpression {
    // The reporter factory call is built with no arguments set here.
    val reporter = builder.irCallCompat(symbols.rememberVisibilityReporterSymbol)
    // An omitted or empty modifier is replaced by the Modifier companion object, so the tracking
    // call always has a receiver.
    val receiverModifier =
        currentModifier?.takeUnless { isAbsentModifier(it) }
            ?: modifierCompanionExpression(symbols.modifierCompanionClassSymbol)

    return builder.irCallCompat(symbols.trackingModifierSymbol).apply {
        insertExtensionReceiver(receiverModifier)
        when (symbols.tier) {
            VisibilityTrackingTier.Tier2 -> {
                // Each argument is placed by parameter name, so declaration order does not matter;
                // parameterIndex fails compilation if a name is missing.
                arguments[parameterIndex(symbols.trackingModifierSymbol, "minDurationMs")] =
                    irLongConstCompat(pluginContext, VISIBILITY_MIN_DURATION_MS)
                arguments[parameterIndex(symbols.trackingModifierSymbol, "minFractionVisible")] =
                    irFloatConstCompat(pluginContext, VISIBILITY_MIN_FRACTION)
                arguments[parameterIndex(symbols.trackingModifierSymbol, "callback")] = reporter
            }

            // The lower tiers receive only the reporter argument.
            VisibilityTrackingTier.Tier1,
            VisibilityTrackingTier.Tier0,
            -> {
                arguments[parameterIndex(symbols.trackingModifierSymbol, "reporter")] = reporter
            }
        }
    }
}

// Builds a `Modifier` companion object reference through the reflective constructor.
private fun modifierCompanionExpression(classSymbol: IrClassSymbol): IrExpression =
    objectValueExpressionConstructor.newInstance(
        irElementConstructorIndicator,
        UNDEFINED_OFFSET,
        UNDEFINED_OFFSET,
        classSymbol.owner.defaultType,
        classSymbol,
    ) as IrExpression

// An omitted default argument shows up as a composite of type Nothing.
private fun isAbsentModifier(expression: IrExpression): Boolean {
    // Only composites qualify; a null literal or any other expression counts as a real modifier
    // and is kept.
    if (expression !is IrComposite) {
        return false
    }
    return expression.type.classOrNull?.owner?.kotlinFqName == kotlinNothingFqName
}

/**
 * Keeps declaration order, so first() in the materialize lookup yields the earliest regular
 * parameter.
 */
private fun IrFunction.regularParameters(): List<IrValueParameter> =
    parameters.filter { it.kind == IrParameterKind.Regular }

/**
 * Returns a position in the full parameter list, ready to index call.arguments; check throws
 * IllegalStateException with the message, which aborts the plugin run.
 */
private fun parameterIndex(symbol: IrSimpleFunctionSymbol, parameterName: String): Int {
    val index = symbol.owner.parameters.indexOfFirst { it.name.asString() == parameterName }
    check(index >= 0) { "Expected parameter '$parameterName' on ${symbol.owner.kotlinFqName.asString()}" }
    return index
}
