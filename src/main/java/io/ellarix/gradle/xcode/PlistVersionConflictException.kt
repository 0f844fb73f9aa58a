package io.ellarix.gradle.xcode

/**
 * Exception thrown on a plist version conflict.
 */
class PlistVersionConflictException(message: String) : RuntimeException(message)
