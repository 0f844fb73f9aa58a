/*
 * Holds two compile-time integer constants for the Xcode script contract.
 */
package io.ellarix.gradle.xcode

internal object EllarixXcodeScriptContract {
    const val SCRIPT_VERSION = 10
    const val RUN_ONLY_FOR_DEPLOYMENT_POSTPROCESSING = 0
}
