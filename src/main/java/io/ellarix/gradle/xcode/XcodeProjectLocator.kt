/*
 * Both searches share one pruned directory walk, which yields the root and every directory it may
 * enter. Each search then looks only one level into those directories. A project folder is found
 * as a child of a searchable directory even though the walk never enters it. Projects nested
 * inside skipped or bundle folders are therefore never returned. Projects are ordered by slash
 * count, then path, so ios/App.xcodeproj comes before ios/sub/Other.xcodeproj.
 */
package io.ellarix.gradle.xcode

import java.io.File

/**
 * Finds Xcode projects and iOS Info.plist files under a Gradle root directory.
 *
 * The search does not enter hidden folders, build output, CocoaPods or node_modules folders, nor
 * bundles (.xcodeproj, .xcworkspace, .app, .framework, .dSYM …), whose own Info.plist files
 * are not the app's.
 */
object XcodeProjectLocator {
    /**
     * This suffix is also among the bundle suffixes, so an .xcodeproj is listed from its parent
     * but never walked into.
     */
    private const val XCODEPROJ_SUFFIX = ".xcodeproj"
    private val SKIPPED_DIRS = setOf("build", "Pods", "DerivedData", "node_modules")
    private val BUNDLE_SUFFIXES = listOf(
        XCODEPROJ_SUFFIX, ".xcworkspace", ".app", ".appex", ".framework", ".xcframework", ".dSYM",
        ".bundle", ".xcassets",
    )

    /**
     * Every .xcodeproj under [rootDir], shallowest first, then by path, so the order is the same
     * on every run.
     */
    fun findProjectLayouts(rootDir: File): List<XcodeProjectLayout> =
        searchableDirs(rootDir)
            .flatMap { dir -> dir.listFiles().orEmpty().filter { it.isDirectory && it.name.endsWith(XCODEPROJ_SUFFIX) } }
            .sortedWith(compareBy({ it.invariantSeparatorsPath.count { c -> c == '/' } }, { it.invariantSeparatorsPath }))
            .mapNotNull { layoutForProject(it) }
            .toList()

    /**
     * The layout of [xcodeprojDir], or null when it is no .xcodeproj. Whether project.pbxproj
     * exists is left to the caller.
     */
    fun layoutForProject(xcodeprojDir: File): XcodeProjectLayout? {
        // The suffix check is case-sensitive.
        if (!xcodeprojDir.name.endsWith(XCODEPROJ_SUFFIX)) return null
        // The absolute path always has a parent, so sourceRoot is non-null even for a relative
        // path like App.xcodeproj.
        val xcodeProject = xcodeprojDir.absoluteFile
        return XcodeProjectLayout(
            xcodeProject = xcodeProject,
            pbxprojFile = File(xcodeProject, "project.pbxproj"),
            sourceRoot = xcodeProject.parentFile,
        )
    }

    /**
     * Every Info.plist under [rootDir] outside the skipped folders, sorted by path.
     */
    fun findInfoPlists(rootDir: File): Iterable<File> =
        searchableDirs(rootDir)
            .mapNotNull { dir -> File(dir, "Info.plist").takeIf { it.isFile } }
            .sortedBy { it.invariantSeparatorsPath }
            .toList()

    /**
     * The root is always entered, even when its own name would be skipped. When onEnter returns
     * false, the walk drops that directory together with everything beneath it.
     */
    private fun searchableDirs(rootDir: File): Sequence<File> =
        rootDir.walkTopDown()
            .onEnter { dir -> dir == rootDir || !isSkipped(dir.name) }
            .filter { it.isDirectory }

    /**
     * Example: .git, Pods and MyApp.xcworkspace are skipped, while Sources is walked.
     */
    private fun isSkipped(name: String): Boolean =
        name.startsWith(".") || name in SKIPPED_DIRS || BUNDLE_SUFFIXES.any { name.endsWith(it) }
}
