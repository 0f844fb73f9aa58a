package io.ellarix.gradle.xcode

import kotlin.text.Regex
import kotlin.text.toIntOrNull

/**
 * Represents a PBXShellScriptBuildPhase entry from project.pbxproj.
 *
 * @property uuid The PBXShellScriptBuildPhase UUID identifier
 * @property name Script phase name (e.g., "Upload Ellarix dSYMs")
 * @property shellScript The shell script command
 * @property runOnlyForDeploymentPostprocessing A value of 1 means disabled
 * @property showEnvVarsInLog Build log visibility setting
 */
internal data class ShellScriptEntry(
  val uuid: String,
  val name: String?,
  val shellScript: String?,
  val runOnlyForDeploymentPostprocessing: Int = 0,
  val showEnvVarsInLog: Int = 0
)
{
  /**
   * Whether this script phase is disabled in Xcode.
   *
   * runOnlyForDeploymentPostprocessing == 1 causes Xcode to skip execution.
   */
  fun isDisabled(): Boolean = runOnlyForDeploymentPostprocessing == 1

  /**
   * Extracts the script version from the comment.
   *
   * Looks for a comment like "# ELLARIX_SCRIPT_VERSION=1" in the shell script.
   *
   * @return The script version number, or null if not found
   */
  fun extractScriptVersion(): Int?
  {
    if (shellScript == null) return null

    // Pattern: # ELLARIX_SCRIPT_VERSION=N (where N is an integer)
    val pattern = Regex("""#\s*ELLARIX_SCRIPT_VERSION=(\d+)""")
    // If the script contains several version markers, only the first one is used.
    val match = pattern.find(shellScript)

    // A digit run too large for Int, such as 99999999999, gives null rather than throwing.
    return match?.groupValues?.get(1)?.toIntOrNull()
  }

  /**
   * Extracts the module path from the Ellarix gradlew command.
   *
   * Patterns matched:
   * - `gradlew :examples:demo-base:uploadDsymFile...` -> ":examples:demo-base"
   * - `gradlew ':ellarix:embedAndSignAppleFrameworkForXcode'` -> ":ellarix"
   *
   * @return The module path (e.g., ":app" or ":examples:demo-base"), or null if not found
   */
  fun extractModule(): String?
  {
    if (shellScript == null) return null

    // Match gradlew commands invoking a module task, optionally quoted.
    // The task must start with uploadDsymFile (dSYM upload)
    // or be embedAndSignAppleFrameworkForXcode (Xcode integration)
    val pattern = Regex("""gradlew\s+'?([:\w/-]+)'?:(?:uploadDsymFile|embedAndSignAppleFrameworkForXcode)""")
    // The greedy group first takes in the task name, then backtracks to the last ':' before a
    // listed task, so ':examples:demo-base:uploadDsymFile' yields ':examples:demo-base'. Only the
    // first matching command is used.
    val match = pattern.find(shellScript)

    return match?.groupValues?.get(1)
  }
}
