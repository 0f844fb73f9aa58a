package io.ellarix.gradle.xcode

import java.io.File

/**
 * Pure data class representing the structure of an Xcode project.
 * No business logic, just data.
 */
data class XcodeProjectLayout(
    val xcodeProject: File,
    val pbxprojFile: File,
    val sourceRoot: File
)
