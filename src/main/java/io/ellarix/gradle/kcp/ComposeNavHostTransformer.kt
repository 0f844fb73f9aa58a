package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrSetField
import org.jetbrains.kotlin.ir.expressions.IrVararg
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.util.patchDeclarationParents

/**
 * Handles the Navigation 2 route-level NavGraph surface:
 * - rewrites route contents into a `EllarixScreenHost` call
 * - injects lifecycle tracking proxies into the route content
 * - injects visibility tracking into the route content's first modifier
 */
@UnsafeDuringIrConstructionAPI
internal class ComposeNavHostTransformer(
    private val messageCollector: MessageCollector,
    private val pluginContext: IrPluginContext,
    private val pluginContextUtils: PluginContextUtils = DefaultPluginContextUtils(pluginContext, messageCollector),
) : IrElementTransformerVoidWithContext() {

    /**
     * Positions in the EllarixScreenHost parameter list. Arguments 0 to 3 are always set. These
     * four are set only when a value exists, and 5 and 6 are never set here.
     */
    private companion object {
        private const val SCREEN_HOST_SIMPLE_NAME_ARGUMENT_INDEX = 4
        private const val SCREEN_HOST_ROUTE_ARGS_PROVIDER_ARGUMENT_INDEX = 7
        private const val SCREEN_HOST_DEEP_LINK_PATTERN_ARGUMENT_INDEX = 8
        private const val SCREEN_HOST_CONTENT_ARGUMENT_INDEX = 9
        private const val NAV2_TAG = "Nav2"
    }

    private lateinit var screenHostFunctionSymbol: IrSimpleFunctionSymbol
    private var routeArgsHelperSymbol: IrSimpleFunctionSymbol? = null
    private var lifecycleProxySymbols: LifecycleProxyInjection? = null
    private var visibilityTrackingSymbols: VisibilityTrackingSymbols? = null

    /**
     * Returns false when the screen host symbol is unresolved. screenHostFunctionSymbol then stays
     * uninitialized, so this transformer must not visit code in that case. The route-args helper,
     * lifecycle proxies and visibility tracking are optional and may stay null.
     */
    fun initReferences(): Boolean {
        lifecycleProxySymbols = resolveLifecycleProxySymbols(pluginContextUtils)
        visibilityTrackingSymbols = resolveVisibilityTrackingSymbols(pluginContextUtils)
        routeArgsHelperSymbol = pluginContextUtils.extractEllarixRouteArgsNav2Symbol
        val screenHostSymbol = pluginContextUtils.ellarixScreenHostSymbol
        if (screenHostSymbol != null) {
            screenHostFunctionSymbol = screenHostSymbol
        }
        return screenHostSymbol != null
    }

    override fun visitCall(expression: IrCall): IrExpression {
        val callee = expression.symbol.owner
        // nav 2 route-level surface
        if (pluginContextUtils.isNavGraphBuilderRouteCall(callee)) {
            wrapContentInScreenHost(expression, "compose_nav2")
        }

        // Children are visited after the rewrite, so route calls nested in the moved body are
        // still processed.
        return super.visitCall(expression)
    }

    private fun wrapContentInScreenHost(
        expression: IrCall,
        screenType: String,
    ) {
        val contentLambda = expression.findContentLambdaArgument()
        // Each skip leaves the route call unchanged and reports a strong warning instead of
        // failing the build.
        if (contentLambda == null) {
            messageCollector.report(
                CompilerMessageSeverity.STRONG_WARNING,
                "Nav2: route call has no rewriteable content lambda — EllarixScreenHost injection skipped."
            )
            return
        }
        val contentBody = contentLambda.function.body as? IrBlockBody
        if (contentBody == null) {
            messageCollector.report(
                CompilerMessageSeverity.STRONG_WARNING,
                "Nav2: route content body is not a block body — EllarixScreenHost injection skipped."
            )
            return
        }

        // Check for existing screen tracking call
        val hasTracking = contentBody.hasTopLevelScreenTrackingCall()
        // Content that already holds a top-level tracking call is left untouched, so a route is
        // never wrapped in a second screen host.
        if (hasTracking) return

        // Extract screen name from the route string or type arguments
        val extractedName = extractNav2ScreenName(expression)
        if (extractedName == null) {
            messageCollector.report(
                CompilerMessageSeverity.STRONG_WARNING,
                "Nav2: could not resolve route screen name — EllarixScreenHost injection skipped."
            )
            return
        }

        // Count remember and effect calls
        val signals = contentLambda.countScreenTrackingSignals()

        val deepLinkPattern = extractNav2DeepLinkPattern(expression)

        // Inject lifecycle tracking proxies
        injectLifecycleTrackingProxies(
            contentLambda,
            pluginContext,
            lifecycleProxySymbols,
        )

        // Inject visibility tracking into the first modifier of the route content
        injectVisibilityTrackingModifier(
            contentLambda,
            pluginContext,
            visibilityTrackingSymbols,
        )

        // Route type argument, if any
        val typeArguments = expression.typeArguments
        val routeType = typeArguments.firstOrNull()

        val routeArgsProvider = buildRouteArgsProviderLambda(
            contentLambda, routeType,
            pluginContext, messageCollector,
            routeArgsHelperSymbol,
            screenHostFunctionSymbol.owner.parameters[SCREEN_HOST_ROUTE_ARGS_PROVIDER_ARGUMENT_INDEX].type,
            navTag = NAV2_TAG
        )

        val builder = DeclarationIrBuilder(pluginContext, contentLambda.function.symbol)
        val newContent = buildScreenHostContentLambda(contentBody, contentLambda)
        // The whole route body is replaced by one EllarixScreenHost call. The original statements
        // survive only inside the new content lambda built on the line above, so that lambda must
        // be built from contentBody before this reassignment.
        contentLambda.function.body = builder.irBlockBody {
            +buildScreenHostCall(
                builder = builder,
                extractedScreenName = extractedName,
                screenType = screenType,
                rememberCount = signals.rememberCount,
                effectCount = signals.effectCount,
                routeArgsProvider = routeArgsProvider,
                deepLinkPattern = deepLinkPattern,
                wrappedContent = newContent
            )
        }
    }

    private fun buildScreenHostCall(
        builder: DeclarationIrBuilder,
        extractedScreenName: ExtractedScreenName,
        screenType: String,
        rememberCount: Int,
        effectCount: Int,
        routeArgsProvider: IrExpression?,
        deepLinkPattern: String?,
        wrappedContent: IrExpression
    ): IrCall = builder.irCallCompat(screenHostFunctionSymbol).apply {
        // name
        arguments[0] = irStringConstCompat(pluginContext, extractedScreenName.name)

        // screenType
        arguments[1] = irStringConstCompat(pluginContext, screenType)

        // rememberCount
        arguments[2] = irIntConstCompat(pluginContext, rememberCount)

        // effectCount
        arguments[3] = irIntConstCompat(pluginContext, effectCount)

        // simpleName
        extractedScreenName.simpleName?.let {
            arguments[SCREEN_HOST_SIMPLE_NAME_ARGUMENT_INDEX] = irStringConstCompat(pluginContext, it)
        }

        // routeArgsProvider
        if (routeArgsProvider != null) {
            arguments[SCREEN_HOST_ROUTE_ARGS_PROVIDER_ARGUMENT_INDEX] = routeArgsProvider
        }

        // deepLinkPattern
        if (deepLinkPattern != null) {
            arguments[SCREEN_HOST_DEEP_LINK_PATTERN_ARGUMENT_INDEX] = irStringConstCompat(pluginContext, deepLinkPattern)
        }

        // content
        arguments[SCREEN_HOST_CONTENT_ARGUMENT_INDEX] = wrappedContent
    }

    private fun buildScreenHostContentLambda(
        contentBody: IrBody,
        contentLambda: IrFunctionExpression,
    ): IrExpression {
        // The content lambda takes the type of the screen host's last parameter, which relies on
        // content being that last parameter.
        val lastParamType = screenHostFunctionSymbol.owner.parameters.last().type

        // Declarations in the moved body now belong to the new lambda, not the route lambda.
        return pluginContext.irLambdaExpression(
            lastParamType,
            contentBody,
            contentLambda.function,
        ).also { it.function.patchDeclarationParents(contentLambda.function) }
    }

    private fun extractNav2ScreenName(expression: IrCall): ExtractedScreenName? {
        // Try the route string first
        val routePath = extractRouteArgument(expression)
        // A constant route string wins over the route type. String routes carry no simpleName.
        if (routePath != null) return ExtractedScreenName(routePath, null)

        // Try type arguments
        val typeArgument = expression.typeArguments.firstOrNull()
        if (typeArgument != null) {
            val irClass = typeArgument.classOrNull?.owner
            if (irClass != null) {
                return extractedFrom(irClass)
            }
        }
        return null
    }

    private fun extractRouteArgument(expression: IrCall): String? {
        // Find "route" parameter index in the function signature
        val routeParamIndex = expression.symbol.owner.parameters
            .indexOfFirst { it.name.asString() == "route" }
        if (routeParamIndex < 0) return null

        // Extract the resolved argument value
        val routeArg = expression.arguments.getOrNull(routeParamIndex)
        // Only a constant string route is read. A computed route yields null, which falls back to
        // the type argument.
        return (routeArg as? IrConst)?.value as? String
    }

    private fun extractNav2DeepLinkPattern(expression: IrCall): String? {
        val deepLinksParamIndex = expression.symbol.owner.parameters
            .indexOfFirst { it.name.asString() == "deepLinks" }
        if (deepLinksParamIndex < 0) return null

        // The argument is a call whose vararg holds the deep link calls
        val varargExpression = expression.arguments.getOrNull(deepLinksParamIndex) as? IrCall ?: return null
        // A one-element listOf(x) resolves to the single-element overload, which takes x directly.
        val vararg = varargExpression.arguments.filterIsInstance<IrVararg>().firstOrNull()
        val firstDeepLink = (vararg?.elements ?: varargExpression.arguments).filterIsInstance<IrCall>().firstOrNull() ?: return null

        // Try basePath param
        val basePathIndex = firstDeepLink.symbol.owner.parameters
            .indexOfFirst { it.name.asString() == "basePath" }
        // When basePath exists, it alone decides the result. A non-constant basePath yields null
        // without trying the builder lambda.
        if (basePathIndex >= 0) {
            val basePathArg = firstDeepLink.arguments.getOrNull(basePathIndex) as? IrConst
            return basePathArg?.value as? String
        }

        return extractUriPatternFromBuilderLambda(firstDeepLink)
    }

    private fun extractUriPatternFromBuilderLambda(navDeepLinkCall: IrCall): String? {
        val lambda = navDeepLinkCall.arguments
            .filterIsInstance<IrFunctionExpression>()
            .firstOrNull() ?: return null
        val body = lambda.function.body as? IrBlockBody ?: return null

        // The first uriPattern assignment decides the result
        for (statement in body.statements) {
            if (statement is IrCall) {
                val name = statement.symbol.owner.name.asString()
                // "<set-uriPattern>" is the IR name of a Kotlin property setter, and
                // "setUriPattern" covers an explicit setter method. The first constant string
                // argument is taken.
                if (name == "<set-uriPattern>" || name == "setUriPattern") {
                    return statement.arguments.filterNotNull()
                        .filterIsInstance<IrConst>()
                        .firstOrNull { it.value is String }
                        ?.value as? String
                }
            }
            // A direct backing-field write is also accepted. A non-constant value yields null.
            if (statement is IrSetField && statement.symbol.owner.name.asString() == "uriPattern") {
                return (statement.value as? IrConst)?.value as? String
            }
        }
        return null
    }
}
