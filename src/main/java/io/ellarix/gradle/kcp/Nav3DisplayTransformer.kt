/*
 * IR transformer for Navigation 3 entry calls. initReferences resolves the screen host, route-args
 * helper and lifecycle proxy symbols once, and it must return true before any visit. visitCall
 * then finds each entry call and rewrites its content lambda. The original body becomes the
 * content argument of a single screen host call. That call also receives the key type's name, a
 * Nav3 marker, counts of remember and effect signals, and optionally a simple name and a
 * route-args provider.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.util.patchDeclarationParents

/**
 * Handles the Navigation 3 `EntryProviderScope.entry` surface:
 * - rewrites entry contents into a `EllarixScreenHost` call named after the entry's key type
 * - injects lifecycle tracking proxies into the entry content
 */
@OptIn(UnsafeDuringIrConstructionAPI::class)
internal class Nav3DisplayTransformer(
    private val messageCollector: MessageCollector,
    private val pluginContext: IrPluginContext,
    private val pluginContextUtils: PluginContextUtils = DefaultPluginContextUtils(pluginContext, messageCollector),
) : IrElementTransformerVoidWithContext() {

    /**
     * Positions in the EllarixScreenHost parameter list, as in ComposeNavHostTransformer.
     */
    private companion object {
        /**
         * These indices must match the host function's parameter order. Arguments 0 to 3 are set
         * by fixed position in wrapContentInScreenHost.
         */
        private const val SCREEN_HOST_SIMPLE_NAME_ARGUMENT_INDEX = 4
        private const val SCREEN_HOST_ROUTE_ARGS_PROVIDER_ARGUMENT_INDEX = 7
        private const val SCREEN_HOST_CONTENT_ARGUMENT_INDEX = 9
        /**
         * This prefix starts every warning this transformer reports.
         */
        private const val NAV3_TAG = "Nav3"
    }

    /**
     * lateinit means that reading it before a successful initReferences throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var screenHostFunctionSymbol: IrSimpleFunctionSymbol
    private var routeArgsHelperSymbol: IrSimpleFunctionSymbol? = null
    private var lifecycleProxySymbols: LifecycleProxyInjection? = null

    /**
     * Returns false when the screen host symbol is unresolved; the transformer must not visit code
     * then. The route-args helper and lifecycle proxies are optional and may stay null.
     */
    fun initReferences(): Boolean {
        // The optional symbols are resolved even when the screen host symbol is missing.
        lifecycleProxySymbols = resolveLifecycleProxySymbols(pluginContextUtils)
        routeArgsHelperSymbol = pluginContextUtils.extractEllarixRouteArgsOrNullSymbol
        val screenHostSymbol = pluginContextUtils.ellarixScreenHostSymbol
        if (screenHostSymbol != null) {
            screenHostFunctionSymbol = screenHostSymbol
        }
        return screenHostSymbol != null
    }

    override fun visitCall(expression: IrCall): IrExpression {
        // The check is made on the called function's declaration, not on the call's shape.
        if (pluginContextUtils.isNav3EntryCall(expression.symbol.owner)) {
            wrapContentInScreenHost(expression)
        }
        // super.visitCall goes on into the arguments, including the rewritten lambda, so entry
        // calls nested inside it are handled too.
        return super.visitCall(expression)
    }

    private fun wrapContentInScreenHost(expression: IrCall) {
        val contentLambda = expression.findContentLambdaArgument()
        val contentBody = contentLambda?.function?.body as? IrBlockBody
        if (contentLambda == null || contentBody == null) {
            // A STRONG_WARNING does not stop compilation, and this entry call is left unchanged.
            messageCollector.report(
                CompilerMessageSeverity.STRONG_WARNING,
                "$NAV3_TAG: entry call has no rewriteable content lambda — EllarixScreenHost injection skipped."
            )
            return
        }
        // When this check is true, the body is left as written and no lifecycle proxies are
        // injected.
        if (contentBody.hasTopLevelScreenTrackingCall()) return

        // The entry's key type names the screen
        val keyType = expression.typeArguments.firstOrNull()
        // classOrNull gives null when the key type's classifier is not a class, such as a type
        // parameter.
        val keyClass = keyType?.classOrNull?.owner
        if (keyClass == null) {
            messageCollector.report(
                CompilerMessageSeverity.STRONG_WARNING,
                "$NAV3_TAG: could not resolve entry key type — EllarixScreenHost injection skipped."
            )
            return
        }
        val extractedName = extractedFrom(keyClass)

        // The signals are counted before injectLifecycleTrackingProxies changes the lambda, so the
        // counts describe the body as it was written.
        val signals = contentLambda.countScreenTrackingSignals()
        // Injection happens before the body moves, so the proxies end up inside the host's content
        // lambda.
        injectLifecycleTrackingProxies(contentLambda, pluginContext, lifecycleProxySymbols)

        // The lambda is built for the host's parameter type at index 7. A null result leaves that
        // argument unset.
        val routeArgsProvider = buildRouteArgsProviderLambda(
            contentLambda, keyType,
            pluginContext, messageCollector,
            routeArgsHelperSymbol,
            screenHostFunctionSymbol.owner.parameters[SCREEN_HOST_ROUTE_ARGS_PROVIDER_ARGUMENT_INDEX].type,
            navTag = NAV3_TAG
        )

        // The builder is scoped to the entry lambda's function, which receives the new body.
        val builder = DeclarationIrBuilder(pluginContext, contentLambda.function.symbol)
        // The original statements move into the new content lambda, with their declarations
        // re-parented to it, before the entry body is replaced.
        val newContent = pluginContext.irLambdaExpression(
            screenHostFunctionSymbol.owner.parameters.last().type,
            contentBody,
            contentLambda.function,
        ).also { it.function.patchDeclarationParents(contentLambda.function) }
        // After this, the entry lambda holds only the host call, and its former statements live in
        // newContent.
        contentLambda.function.body = builder.irBlockBody {
            +builder.irCallCompat(screenHostFunctionSymbol).apply {
                // The arguments are, in order: the extracted name, the Nav3 screen-type marker,
                // the remember count and the effect count.
                arguments[0] = irStringConstCompat(pluginContext, extractedName.name)
                arguments[1] = irStringConstCompat(pluginContext, KcpProofMarkers.NAV3_SCREEN_TYPE)
                arguments[2] = irIntConstCompat(pluginContext, signals.rememberCount)
                arguments[3] = irIntConstCompat(pluginContext, signals.effectCount)
                // When extractedFrom gives no simple name, this argument is left unset.
                extractedName.simpleName?.let {
                    arguments[SCREEN_HOST_SIMPLE_NAME_ARGUMENT_INDEX] = irStringConstCompat(pluginContext, it)
                }
                if (routeArgsProvider != null) {
                    arguments[SCREEN_HOST_ROUTE_ARGS_PROVIDER_ARGUMENT_INDEX] = routeArgsProvider
                }
                // Index 9 has to be the host's last parameter, because newContent was built with
                // that parameter's type.
                arguments[SCREEN_HOST_CONTENT_ARGUMENT_INDEX] = newContent
            }
        }
    }
}
