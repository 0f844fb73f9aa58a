/*
 * Rewrites the body of a composable content lambda so that each remember-family, LaunchedEffect
 * and DisposableEffect call is preceded by a call to a tracking function.
 * resolveLifecycleProxySymbols supplies the two tracking symbols, and
 * injectLifecycleTrackingProxies hands the lambda body to a LifecycleProxyInjector. The injector
 * walks every statement container and collects the tracked calls inside each statement. It then
 * hoists their key arguments into temporaries and inserts one tracking call per tracked call ahead
 * of that statement. Entity indices come from a counter on the injector, so within one lambda they
 * number tracked calls from 0 in visiting order.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.builders.irGet
import org.jetbrains.kotlin.ir.builders.irUnit
import org.jetbrains.kotlin.ir.builders.irVararg
import org.jetbrains.kotlin.ir.expressions.IrBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrContainerExpression
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrSpreadElement
import org.jetbrains.kotlin.ir.expressions.IrStatementContainer
import org.jetbrains.kotlin.ir.expressions.IrVararg
import org.jetbrains.kotlin.ir.expressions.IrVarargElement
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid
import org.jetbrains.kotlin.ir.visitors.IrVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid
import org.jetbrains.kotlin.ir.visitors.transformChildrenVoid
import java.util.IdentityHashMap

data class LifecycleProxyInjection(
    val trackRememberSymbol: IrSimpleFunctionSymbol,
    val trackEffectSymbol: IrSimpleFunctionSymbol,
)

private const val TRACKED_ENTITY_LAUNCHED_EFFECT = "launchedEffect"
private const val TRACKED_ENTITY_DISPOSABLE_EFFECT = "disposableEffect"
private const val LAUNCHED_EFFECT_FQ_NAME = "androidx.compose.runtime.LaunchedEffect"
private const val DISPOSABLE_EFFECT_FQ_NAME = "androidx.compose.runtime.DisposableEffect"

private const val REMEMBER_FQ_NAME = "androidx.compose.runtime.remember"
private const val REMEMBER_SAVEABLE_FQ_NAME = "androidx.compose.runtime.saveable.rememberSaveable"
private const val REMEMBER_UPDATED_STATE_FQ_NAME = "androidx.compose.runtime.rememberUpdatedState"
private const val REMEMBER_COROUTINE_SCOPE_FQ_NAME = "androidx.compose.runtime.rememberCoroutineScope"
private const val RETAIN_FQ_NAME = "androidx.compose.runtime.retain"

/**
 * Returns null unless both tracking symbols resolved; a null result makes
 * injectLifecycleTrackingProxies return without changing anything.
 */
fun resolveLifecycleProxySymbols(pluginContextUtils: PluginContextUtils): LifecycleProxyInjection? {
    val trackRemember = pluginContextUtils.ellarixTrackRememberSymbol ?: return null
    val trackEffect = pluginContextUtils.ellarixTrackEffectSymbol ?: return null

    return LifecycleProxyInjection(
        trackRememberSymbol = trackRemember,
        trackEffectSymbol = trackEffect,
    )
}

fun injectLifecycleTrackingProxies(
    contentLambda: IrFunctionExpression,
    pluginContext: IrPluginContext,
    lifecycleProxySymbols: LifecycleProxyInjection?,
) {
    if (lifecycleProxySymbols == null) return

    val function = contentLambda.function
    // A lambda without a body is left unchanged.
    val body = function.body ?: return

    // A new injector is created per call, so entity indices restart at 0 for each content lambda.
    LifecycleProxyInjector(
        pluginContext = pluginContext,
        symbols = lifecycleProxySymbols,
    ).rewriteBody(body, function.symbol)
}

// The trailing argument is the effect block; everything before it is a key.
fun extractEffectKeys(arguments: List<IrExpression?>): List<IrExpression> {
    // Example: LaunchedEffect(k1, k2) { ... } has arguments [k1, k2, block], giving keys [k1, k2];
    // a null argument before the block contributes nothing.
    return arguments
        .dropLast(1)
        .flatMap(::flattenVarargArgument)
}

/**
 * An IrVararg is expanded element by element, and a spread element contributes its spread
 * expression. For example, a vararg of (a, *arr) yields [a, arr].
 */
fun flattenVarargArgument(argument: IrExpression?): List<IrExpression> {
    return when (argument) {
        is IrVararg -> argument.elements.flatMap(::flattenVarargElement)
        null -> emptyList()
        else -> listOf(argument)
    }
}

private fun flattenVarargElement(element: IrVarargElement): List<IrExpression> {
    return when (element) {
        is IrExpression -> listOf(element)
        is IrSpreadElement -> listOf(element.expression)
        else -> emptyList()
    }
}

private class LifecycleProxyInjector(
    private val pluginContext: IrPluginContext,
    private val symbols: LifecycleProxyInjection,
) {
    /**
     * Shared by every container this injector rewrites, including nested lambdas, so indices are
     * unique within one content lambda.
     */
    private var nextEntityIndex = 0

    fun rewriteBody(body: IrBody, builderSymbol: IrSimpleFunctionSymbol) {
        // Only statement-container bodies are rewritten; an expression body is left as is.
        if (body !is IrStatementContainer) return
        rewriteContainer(body, builderSymbol)
    }

    private fun rewriteContainer(container: IrStatementContainer, builderSymbol: IrSimpleFunctionSymbol) {
        // Iterates a copy because the container's list is cleared and refilled once all statements
        // are processed.
        val originalStatements = container.statements.toList()
        if (originalStatements.isEmpty()) return

        val rewritten = mutableListOf<IrStatement>()
        var wasModified = false

        for (statement in originalStatements) {
            // A nested block is rewritten in place on its own terms, so calls inside it are
            // tracked within that block and never hoisted in front of it.
            if (statement is IrContainerExpression) {
                rewriteContainer(statement, builderSymbol)
                rewritten += statement
                continue
            }

            val trackingCalls = mutableListOf<LifecycleTrackingCallSite>()
            // The visitor below sees only children, so the statement itself is checked here when
            // it is a call.
            if (statement is IrCall) {
                collectTrackingCallSite(statement)?.let(trackingCalls::add)
            }

            statement.acceptChildrenVoid(object : IrVisitorVoid() {
                override fun visitElement(element: IrElement) {
                    element.acceptChildrenVoid(this)
                }

                override fun visitCall(expression: IrCall) {
                    collectTrackingCallSite(expression)?.let(trackingCalls::add)
                    super.visitCall(expression)
                }

                // super is not called, so calls inside a nested lambda are not collected for this
                // statement. The lambda body is rewritten separately, with the lambda's own symbol
                // as the builder scope.
                override fun visitFunctionExpression(expression: IrFunctionExpression) {
                    val body = expression.function.body ?: return
                    rewriteBody(body, expression.function.symbol)
                }

                override fun visitBody(body: IrBody) {
                    rewriteBody(body, builderSymbol)
                }

                // Like nested lambdas, nested blocks found inside a statement are rewritten in
                // place rather than searched for this statement's tracked calls.
                override fun visitContainerExpression(expression: IrContainerExpression) {
                    rewriteContainer(expression, builderSymbol)
                }
            })

            // Tracking calls are placed right before the statement that contains the tracked calls.
            if (trackingCalls.isNotEmpty()) {
                wasModified = true
                val builder = DeclarationIrBuilder(pluginContext, builderSymbol)
                // Each key is evaluated once into a temporary placed before the tracking calls; the
                // tracked call and its tracking call then both read that temporary.
                val temporaries = IdentityHashMap<IrExpression, IrVariable>()
                // Temporaries are created in call-site order and then in key order, and each one
                // holds the original key expression.
                trackingCalls.flatMap { it.keys }.forEach { key ->
                    temporaries[key] = builder.scope.createTemporaryVariable(key).also { rewritten += it }
                }
                // The IdentityHashMap matches the exact key nodes, so two equal-looking keys each
                // get their own temporary. Each matched key is replaced by a read of its
                // temporary.
                statement.transformChildrenVoid(object : IrElementTransformerVoid() {
                    override fun visitExpression(expression: IrExpression): IrExpression =
                        temporaries[expression]?.let { builder.irGet(it) } ?: super.visitExpression(expression)
                })
                // The resulting order is temporaries, then tracking calls, then the statement. For
                // example, `val x = remember(a) { f() }` becomes `val t = a; trackRemember(0, t);
                // val x = remember(t) { f() }`.
                trackingCalls.forEach { callSite ->
                    rewritten += buildTrackingStatement(builder, callSite, temporaries)
                }
            }
            rewritten += statement
        }

        // When nothing was collected at this level, the list is left untouched; any nested
        // rewrites have already been applied in place.
        if (!wasModified) return
        container.statements.clear()
        container.statements.addAll(rewritten)
    }

    private fun collectTrackingCallSite(expression: IrCall): LifecycleTrackingCallSite? {
        val calleeFqName = expression.symbol.owner.kotlinFqName.asString()
        return when {
            // Prefix matching also catches rememberUpdatedState, rememberCoroutineScope and any
            // other callee whose name starts with remember in that package. All of them get an
            // entity index, and extractRememberKeys decides their keys.
            calleeFqName.startsWith(REMEMBER_FQ_NAME) ||
                calleeFqName in REMEMBER_EXACT_FQ_NAMES -> {
                LifecycleTrackingCallSite.Remember(
                    entityIndex = nextEntityIndex++,
                    keys = extractRememberKeys(expression, calleeFqName),
                )
            }

            calleeFqName == LAUNCHED_EFFECT_FQ_NAME -> {
                LifecycleTrackingCallSite.Effect(
                    entityIndex = nextEntityIndex++,
                    effectType = TRACKED_ENTITY_LAUNCHED_EFFECT,
                    keys = extractEffectKeys(expression.arguments),
                )
            }

            calleeFqName == DISPOSABLE_EFFECT_FQ_NAME -> {
                LifecycleTrackingCallSite.Effect(
                    entityIndex = nextEntityIndex++,
                    effectType = TRACKED_ENTITY_DISPOSABLE_EFFECT,
                    keys = extractEffectKeys(expression.arguments),
                )
            }

            else -> null
        }
    }

    private fun buildTrackingStatement(
        builder: DeclarationIrBuilder,
        callSite: LifecycleTrackingCallSite,
        temporaries: Map<IrExpression, IrVariable>,
    ): IrCall {
        // The index goes in slot 0; effects also pass their type string in slot 1. When there are
        // no keys, the vararg holds a single Unit, so it is never empty.
        return when (callSite) {
            is LifecycleTrackingCallSite.Remember -> {
                builder.irCallCompat(symbols.trackRememberSymbol).apply {
                    arguments[0] = irIntConstCompat(pluginContext, callSite.entityIndex)
                    arguments[1] = builder.irVararg(
                        elementType = pluginContext.irBuiltIns.anyNType,
                        values = callSite.keys.map { builder.irGet(temporaries.getValue(it)) }.ifEmpty { listOf(builder.irUnit()) },
                    )
                }
            }

            is LifecycleTrackingCallSite.Effect -> {
                builder.irCallCompat(symbols.trackEffectSymbol).apply {
                    arguments[0] = irIntConstCompat(pluginContext, callSite.entityIndex)
                    arguments[1] = irStringConstCompat(pluginContext, callSite.effectType)
                    arguments[2] = builder.irVararg(
                        elementType = pluginContext.irBuiltIns.anyNType,
                        values = callSite.keys.map { builder.irGet(temporaries.getValue(it)) }.ifEmpty { listOf(builder.irUnit()) },
                    )
                }
            }
        }
    }

    private fun extractRememberKeys(expression: IrCall, calleeFqName: String): List<IrExpression> {
        return when (calleeFqName) {
            // Null arguments are dropped first, then the trailing calculation lambda. For example,
            // remember(a, b) { ... } gives keys [a, b].
            REMEMBER_FQ_NAME,
            RETAIN_FQ_NAME,
                -> expression.arguments.filterNotNull().dropLast(1).flatMap(::flattenVarargArgument)

            // These calls are still tracked, but with no keys.
            REMEMBER_UPDATED_STATE_FQ_NAME,
            REMEMBER_COROUTINE_SCOPE_FQ_NAME,
                -> emptyList()

            REMEMBER_SAVEABLE_FQ_NAME -> extractRememberSaveableKeys(expression)
            else -> emptyList()
        }
    }

    private fun extractRememberSaveableKeys(expression: IrCall): List<IrExpression> {
        // If no parameter is named inputs, the index is -1, getOrNull returns null, and the result
        // is an empty key list; otherwise the argument is read at the matching parameter index.
        val inputsIndex = expression.symbol.owner.parameters.indexOfFirst { parameter ->
            parameter.name.asString() == "inputs"
        }
        return flattenVarargArgument(expression.arguments.getOrNull(inputsIndex))
    }
}
