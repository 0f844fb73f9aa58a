/*
 * Holds the name rules and IR helpers for inspecting a screen's call site. They find the trailing
 * content lambda, tell whether a body already has a top-level tracking call, and count remember
 * and effect calls inside a lambda. All matching is on the callee's fully qualified name string,
 * so only the listed packages and names count. The sets and prefix below feed the counting
 * visitor.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.visitors.IrVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid

/**
 * Effects match only by these exact names. Any other effect-like call adds nothing to the counts.
 */
internal val EFFECT_CALL_FQ_NAMES = setOf(
    "androidx.compose.runtime.DisposableEffect",
    "androidx.compose.runtime.LaunchedEffect",
    "androidx.compose.runtime.SideEffect",
)
/**
 * These names fall outside `REMEMBER_CALL_PREFIX`, so they must match exactly.
 */
internal val REMEMBER_EXACT_FQ_NAMES = setOf(
    "androidx.compose.runtime.retain",
    "androidx.compose.runtime.saveable.rememberSaveable",
)
/**
 * The prefix match also counts other `remember…` functions in this package.
 */
internal const val REMEMBER_CALL_PREFIX = "androidx.compose.runtime.remember"

/** The trailing content lambda is the LAST `IrFunctionExpression` argument. */
internal fun IrCall.findContentLambdaArgument(): IrFunctionExpression? =
    arguments.asReversed().filterNotNull().firstOrNull { it is IrFunctionExpression } as? IrFunctionExpression

/**
 * True when the body already contains a top-level call to exactly
 * `io.ellarix.sdk.compose.EllarixTrackScreen` or `io.ellarix.sdk.compose.EllarixScreenHost`.
 */
@OptIn(UnsafeDuringIrConstructionAPI::class)
internal fun IrBlockBody.hasTopLevelScreenTrackingCall(): Boolean =
    statements.filterIsInstance<IrCall>().any {
        // Only direct statements of the body are checked. A call nested inside another expression
        // or lambda does not count.
        val fq = it.symbol.owner.kotlinFqName.asString()
        // This is exact string equality, so a function with the same simple name in another
        // package does not count as tracking.
        fq == "io.ellarix.sdk.compose.EllarixTrackScreen" ||
            fq == "io.ellarix.sdk.compose.EllarixScreenHost"
    }

/**
 * Counts the calls under the content lambda, matched by FQ name: `remember*` (prefix or exact
 * names) versus the `*Effect` calls.
 */
@OptIn(UnsafeDuringIrConstructionAPI::class)
internal fun IrFunctionExpression.countScreenTrackingSignals(): ScreenTrackingCounts {
    // Both counters are captured and changed by the anonymous visitor below.
    var rememberCount = 0
    var effectCount = 0
    // Starting from the children means the lambda expression itself never reaches visitCall, only
    // what it contains does.
    acceptChildrenVoid(
        object : IrVisitorVoid() {
            // The visitor descends through every element, so calls at any depth are reached,
            // including inside nested lambdas.
            override fun visitElement(element: IrElement) = element.acceptChildrenVoid(this)

            override fun visitCall(expression: IrCall) {
                // Example: androidx.compose.runtime.rememberCoroutineScope matches the prefix,
                // androidx.compose.runtime.saveable.rememberSaveable matches the exact set, and
                // androidx.compose.runtime.LaunchedEffect adds one to effectCount.
                val fq = expression.symbol.owner.kotlinFqName.asString()
                when {
                    // Each call adds to at most one count. Names are checked against the remember
                    // rules first.
                    fq.startsWith(REMEMBER_CALL_PREFIX) || fq in REMEMBER_EXACT_FQ_NAMES -> rememberCount++
                    fq in EFFECT_CALL_FQ_NAMES -> effectCount++
                }
                // This keeps descending into the call's arguments, so a `remember` inside an
                // effect's lambda is counted too.
                super.visitCall(expression)
            }
        },
    )
    // Both counts start at zero, so a lambda with no matching calls gives (0, 0).
    return ScreenTrackingCounts(rememberCount, effectCount)
}
