/*
 * Reports one fixed strong warning through the compiler's message collector, telling the user that
 * dependencies needed for Compose instrumentation are missing from the module.
 */
package io.ellarix.gradle.kcp

import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector

private const val WARNING_MISSING_DEP =
    "The Ellarix Plugin has detected missing dependencies required for Compose Instrumentation in this module. " +
            "Missing these dependencies may result in incomplete Compose Instrumentation functionality. " +
            "You can ignore this warning if you're certain that the missing dependencies are not needed for your use case."

fun MessageCollector.warnDependenciesError() {
    // The same text is reported on every call, with no check for a warning already reported.
    report(CompilerMessageSeverity.STRONG_WARNING, WARNING_MISSING_DEP)
}
