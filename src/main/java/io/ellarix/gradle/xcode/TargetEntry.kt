package io.ellarix.gradle.xcode

/**
 * Represents a PBXNativeTarget entry from project.pbxproj.
 *
 * @property uuid The PBXNativeTarget UUID identifier
 * @property name Target name (e.g., "iosApp", "widget")
 * @property buildPhases List of build phase UUIDs for this target
 * @property productType Product type (e.g., "com.apple.product-type.application")
 */
internal data class TargetEntry(
  val uuid: String,
  val name: String?,
  val buildPhases: List<String>,
  val productType: String?
)
{
  /**
   * Checks if this is an application target.
   */
  fun isApplicationTarget(): Boolean = productType == "com.apple.product-type.application"

  /**
   * Checks if this target includes the specified build phase.
   */
  fun includesBuildPhase(phaseUuid: String): Boolean = phaseUuid in buildPhases
}
