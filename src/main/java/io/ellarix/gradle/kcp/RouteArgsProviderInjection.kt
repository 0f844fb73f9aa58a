/*
 * Builds the optional lambda that lets EllarixScreenHost read route arguments from the current
 * navigation entry of one destination. Missing inputs end quietly with null. An exception thrown
 * while building the IR is caught, reported once and also turned into null. The caller therefore
 * handles both cases the same way and leaves that host argument unset. Because the new lambda
 * reads the content lambda's parameter, it is only valid where that parameter is in scope.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.types.makeNotNull

/**
 * Builds the `routeArgsProvider` lambda handed to `EllarixScreenHost`:
 *
 *   `{ helper<routeType>(entry) }`
 *
 * where `entry` is the content lambda's first regular parameter, captured by
 * the new lambda. Returns null when [helperSymbol], [routeType] or that
 * parameter is missing, or when building the IR fails; a failure is reported
 * as a strong warning tagged with [navTag].
 */
@UnsafeDuringIrConstructionAPI
internal fun buildRouteArgsProviderLambda(
    contentLambda: IrFunctionExpression,
    routeType: IrType?,
    pluginContext: IrPluginContext,
    messageCollector: MessageCollector,
    helperSymbol: IrSimpleFunctionSymbol?,
    routeArgsProviderSlotType: IrType,
    navTag: String,
): IrExpression? {
    // Any exception while building the IR becomes a warning and a null result, so one destination
    // cannot fail the whole compilation.
    return try {
        // These early returns leave the function with null and give no warning. Only thrown
        // exceptions reach the catch below.
        val helper = helperSymbol ?: return null
        // A null route type also yields null, since the helper's first type argument could not be
        // filled.
        val route = routeType ?: return null
        // The content lambda's own first regular value parameter is the captured `entry`.
        val entryParam = contentLambda.function.parameters
            .firstOrNull { it.kind == IrParameterKind.Regular }
            ?: return null
        // The lambda takes the non-null form of the slot type and returns whatever the helper
        // declares. It is built under the content lambda's function, whose parameter it reads.
        pluginContext.buildReturningLambda(
            routeArgsProviderSlotType.makeNotNull(),
            helper.owner.returnType,
            contentLambda.function,
        ) { builder, _ ->
            builder.irCallCompat(helper).apply {
                // The route type fills the helper's first type parameter.
                typeArguments[0] = route
                // The helper's first argument reads the content lambda's parameter, so each call
                // sees the current entry.
                arguments[0] = builder.irGetCompat(entryParam)
            }
        }
    } catch (t: Throwable) {
        // The warning gives the exception's simple class name, or Throwable when there is none,
        // and its message or a placeholder. navTag tells the reader which destination failed.
        messageCollector.report(
            CompilerMessageSeverity.STRONG_WARNING,
            "$navTag: routeArgsProvider IR injection failed " +
                "(${t::class.simpleName ?: "Throwable"}: ${t.message ?: "<no message>"}). " +
                "EllarixScreenHost arg 7 left null; the state machine's null-safe fallback " +
                "applies so the route still emits FQN/simpleName/deepLinkPattern — only the " +
                "auto-captured `arguments` map degrades to absent for this destination.",
        )
        // A null result leaves the argument unset. The message above says which data is lost.
        null
    }
}
