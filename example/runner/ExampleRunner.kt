/*
 * Runs a sample Gradle build inside one JVM. run reads settings.gradle with regular expressions
 * and builds the root and included projects with ProjectBuilder. It applies settings plugins
 * through a Settings proxy and walks each project through its evaluation states. Then it resolves
 * the command-line task names, orders them with plan and executes each in turn. The optional
 * actions-of package is passed through selection, planning and execution, and it narrows both the
 * dependencies followed and the actions run for tasks of other packages. Build services are
 * stopped after the task loop, even when setup or a task failed with an exception.
 */
package io.ellarix.example

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.file.FileCollectionFactory
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.ImplementationAwareTaskAction
import org.gradle.api.internal.tasks.InputChangesAwareTaskAction
import org.gradle.api.internal.tasks.properties.DefaultTaskProperties
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.file.FileType
import org.gradle.api.invocation.Gradle
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.incremental.InputFileDetails
import org.gradle.api.services.internal.RegisteredBuildServiceProvider
import org.gradle.api.tasks.options.Option
import org.gradle.internal.execution.history.changes.InputChangesInternal
import org.gradle.internal.file.TreeType
import org.gradle.internal.hash.ClassLoaderHierarchyHasher
import org.gradle.internal.operations.BuildOperationContext
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationRunner
import org.gradle.internal.operations.RunnableBuildOperation
import org.gradle.internal.properties.bean.PropertyWalker
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.work.ChangeType
import org.gradle.work.FileChange
import org.gradle.workers.WorkerExecutor
import java.io.File
import java.io.PrintStream
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.net.DatagramSocket
import kotlin.system.exitProcess

/**
 * The example's start: does Gradle's part for a sample folder, since no Gradle CLI runs here.
 *
 * It builds the projects named by the sample's `settings.gradle` with ProjectBuilder, applies the
 * settings plugin the file names, applies each `build.gradle`, goes through Gradle's evaluation
 * steps, then runs the named tasks with their dependencies and prints each outcome. When the build
 * ends it stops the shared build services, as Gradle does.
 *
 * Usage: `example/run <project-dir> [--actions-of=<package>] <task>...`, a task as `name` (every
 * project that has it) or `:sub:name`, followed by its `--option=value` arguments.
 *
 * `--actions-of=io.ellarix.gradle` is for hosts whose own tasks cannot run here, the Android Gradle
 * plugin's without an Android SDK (they cannot even tell their inputs' producers): tasks whose class
 * is not of that package run only the actions of that package (those its plugin added, such as a
 * `doLast`), and only the dependencies declared with `dependsOn` are followed from them.
 */
object ExampleRunner {

    @JvmStatic
    fun main(args: Array<String>) {
        // With no arguments there is no project folder. The process exits with 2, a code that run
        // itself never returns, so usage errors stay apart from build failures.
        if (args.isEmpty()) {
            System.err.println("usage: example/run <project-dir> [--actions-of=<package>] <task>...")
            exitProcess(2)
        }
        // Gradle leaves a non-daemon thread behind, so the process is ended here.
        exitProcess(run(File(args[0]), args.drop(1), System.out))
    }

    /** Runs the build of [projectDir] for [args] and returns the exit code: 0 on success, 1 on failure. */
    fun run(projectDir: File, args: List<String>, out: PrintStream): Int {
        // This must happen before ProjectBuilder builds anything, because Gradle's file locks open
        // the first socket while the root project is created.
        loadSocketOptionsForHostOs()
        val dir = projectDir.absoluteFile
        // The package filter is recognised only as the very first argument after the folder. For
        // example, ["--actions-of=io.x", "build"] gives "io.x". The same argument placed later is
        // read by selectTasks as an option of the preceding task and fails as an unknown option.
        val actionsOf = args.firstOrNull()?.takeIf { it.startsWith("--actions-of=") }?.substringAfter('=')
        // Settings are read before the root is built, because the root project's name comes from
        // them. When there is no rootProject.name line, the folder's name is used.
        val settings = readSettings(dir)
        // ProjectBuilder would put Gradle's user home in the sample folder itself.
        val root = ProjectBuilder.builder().withProjectDir(dir).withName(settings.rootName)
            .withGradleUserHomeDir(File(dir, "build/gradle-user-home")).build()
        var code = 0
        try {
            // Settings plugins are applied before any included project exists, as in Gradle. A
            // plugin that fails or calls an unsupported Settings method ends up in the catch
            // below.
            settings.pluginClasses.forEach { applySettingsPlugin(it, root.gradle) }
            // Each included name serves as both the project name and its folder under dir. The
            // root comes first in the list, so it is evaluated before the includes, which follow
            // the order of settings.gradle.
            val projects = listOf(root) + settings.includes.map { name ->
                ProjectBuilder.builder().withParent(root).withName(name).withProjectDir(File(dir, name)).build()
            }
            // Each project goes through all of its evaluation steps before the next one starts.
            // projectsEvaluated fires only after every project is configured.
            projects.forEach { evaluate(it) }
            (root.gradle as GradleInternal).buildListenerBroadcaster.projectsEvaluated(root.gradle)

            // When a package filter was given, its argument is dropped before the task names are
            // resolved. plan then adds dependencies and finalizers and sets their order.
            for (task in plan(selectTasks(root, if (actionsOf == null) args else args.drop(1)), actionsOf)) {
                val outcome = execute(task, actionsOf)
                out.println("> Task ${task.path} $outcome")
                // The first FAILED outcome stops the loop, and later tasks are not run. SKIPPED,
                // UP-TO-DATE and NO-SOURCE outcomes let the loop go on.
                if (outcome.startsWith("FAILED")) {
                    code = 1
                    break
                }
            }
        } catch (e: Exception) {
            // This covers failures in settings plugins, evaluation, task selection and planning.
            // The cause chain is printed through messages.
            out.println("FAILURE: ${e.messages()}")
            code = 1
        }
        // Services are stopped whatever happened above. A failed stop turns a successful build
        // into BUILD FAILED after the task lines are already printed.
        if (!stopBuildServices(root.gradle, out)) code = 1
        out.println(if (code == 0) "BUILD SUCCESSFUL" else "BUILD FAILED")
        return code
    }

    /**
     * Runs with `-Dos.name="Mac OS X"` (the macOS-only tasks) make the JDK look for its macOS socket
     * classes when the first socket opens, and Gradle's file locks open one: the socket classes are
     * loaded first under the host's real name (told by its native library naming).
     */
    private fun loadSocketOptionsForHostOs() {
        // This is the value the run was started with, possibly overridden on the command line, and
        // it is restored afterwards.
        val claimed = System.getProperty("os.name")
        // The JDK's library naming shows the host: "x" maps to libx.dylib on macOS, x.dll on
        // Windows and libx.so on Linux.
        val library = System.mapLibraryName("x")
        val real = when {
            library.endsWith(".dylib") -> "Mac OS X"
            library.endsWith(".dll") -> "Windows"
            else -> "Linux"
        }
        // Only the first word is compared. For example, "Windows 11" starts with "Windows", so
        // nothing is done. A claimed "Mac OS X" on a Linux host does not start with "Linux", so
        // the socket classes are loaded.
        if (claimed.startsWith(real.substringBefore(' '))) return
        // The real name is set only while one datagram socket is opened and closed, so the socket
        // classes load for the actual host. The finally block restores the claimed name even if
        // opening the socket throws.
        System.setProperty("os.name", real)
        try {
            DatagramSocket().close()
        } finally {
            System.setProperty("os.name", claimed)
        }
    }

    /**
     * rootName, the include names with one leading colon removed, and the fully qualified plugin
     * class names, each in the order of settings.gradle.
     */
    private class SampleSettings(val rootName: String, val includes: List<String>, val pluginClasses: List<String>)

    /**
     * Reads the plain forms of `settings.gradle`: `rootProject.name = '...'`, `include ':a', ':b'`
     * and `apply plugin: some.SettingsPluginClass`.
     */
    private fun readSettings(dir: File): SampleSettings {
        val file = File(dir, "settings.gradle")
        /**
         * A missing file gives no lines. The root name then falls back to the folder's name, with
         * no includes and no plugins. Text after "//" is cut off before matching.
         */
        val lines = if (file.isFile) file.readLines().map { it.substringBefore("//").trim() } else emptyList()
        /**
         * The first matching line wins, and later rootProject.name assignments are ignored.
         */
        val rootName = lines.firstNotNullOfOrNull {
            Regex("""^rootProject\.name\s*=\s*['"]([^'"]+)['"]""").find(it)?.groupValues?.get(1)
        } ?: dir.name
        /**
         * Every quoted string on an include line is taken. For example, "include ':a', ':b'" gives
         * ["a", "b"].
         */
        val includes = lines.filter { Regex("""^include\b""").containsMatchIn(it) }.flatMap { line ->
            Regex("""['"]:?([^'"]+)['"]""").findAll(line).map { it.groupValues[1] }.toList()
        }
        /**
         * Quotes and parentheses are optional. Both "apply plugin: x.Y" and "apply(plugin: 'x.Y')"
         * give "x.Y".
         */
        val pluginClasses = lines.mapNotNull {
            Regex("""^apply\s*\(?\s*plugin\s*:\s*['"]?([\w.]+)['"]?""").find(it)?.groupValues?.get(1)
        }
        return SampleSettings(rootName, includes, pluginClasses)
    }

    /**
     * Applies a settings plugin the way Gradle would before any project is evaluated. ProjectBuilder
     * has no Settings object, so a proxy answers what such plugins use of it: the Gradle instance.
     */
    private fun applySettingsPlugin(className: String, gradle: Gradle) {
        // The proxy answers only getGradle, toString, hashCode and equals; equals compares
        // identity with its argument. Any other Settings call throws
        // UnsupportedOperationException, which fails the build.
        val settings = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Settings::class.java)) { proxy, method, args ->
            when (method.name) {
                "getGradle" -> gradle
                "toString" -> "settings '${gradle.rootProject.name}'"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                else -> throw UnsupportedOperationException("Settings.${method.name} is not available in the example runner")
            }
        }
        // The class is loaded by name and built with its no-argument constructor, and a missing
        // class or constructor throws. The unchecked cast lets the proxy be passed as the plugin's
        // target.
        @Suppress("UNCHECKED_CAST")
        val plugin = Class.forName(className).getDeclaredConstructor().newInstance() as Plugin<Any>
        plugin.apply(settings)
    }

    /** Gradle's evaluation steps for one project, with its `build.gradle` applied where Gradle evaluates it. */
    private fun evaluate(project: Project) {
        // The state moves in Gradle's lifecycle order. Before-evaluate hooks fire before the build
        // file runs, and after-evaluate hooks fire after it.
        val internal = project as ProjectInternal
        val state = internal.state
        state.toBeforeEvaluate()
        // Gradle fires its beforeProject hooks here; the project's own broadcaster would also create
        // the version-catalog accessors, which cannot be loaded from the fat gradle-api jar.
        (project.gradle as GradleInternal).projectEvaluationBroadcaster.beforeEvaluate(project)
        state.toEvaluate()
        // A project without build.gradle still goes through every state and hook, only without a
        // script.
        val buildFile = project.file("build.gradle")
        if (buildFile.isFile) project.apply(mapOf("from" to buildFile))
        state.toAfterEvaluate()
        // This uses the project's own broadcaster, so afterEvaluate callbacks that the build
        // script registered run here.
        internal.projectEvaluationBroadcaster.afterEvaluate(project, state)
        state.configured()
    }

    /**
     * Resolves the command-line task names as Gradle does: `:sub:name` names one task, a plain name
     * every project's task of that name. `--option=value` arguments set the @Option properties of the
     * tasks named just before them.
     */
    private fun selectTasks(root: Project, args: List<String>): List<Task> {
        // last holds the tasks that the most recent name resolved to. Each following option is
        // applied to all of them.
        val selected = mutableListOf<Task>()
        var last = emptyList<Task>()
        for (arg in args) {
            if (arg.startsWith("--")) {
                // An option given before any task name fails the whole run through require's
                // IllegalArgumentException.
                require(last.isNotEmpty()) { "Option '$arg' comes before any task" }
                // For example, "--foo=bar" gives name "foo" and value "bar". A bare "--foo" gives
                // value "", which optionValue turns into true for boolean options.
                last.forEach { setOption(it, arg.removePrefix("--").substringBefore('='), arg.substringAfter('=', "")) }
                continue
            }
            last = if (arg.startsWith(":")) {
                // For example, ":app:build" gives project ":app" and task "build". ":build" leaves
                // an empty project path, which becomes ":" for the root.
                val projectPath = arg.substringBeforeLast(':').ifEmpty { ":" }
                // An unknown project or task gives an empty list, and the require below reports
                // it.
                listOfNotNull(root.findProject(projectPath)?.tasks?.findByName(arg.substringAfterLast(':')))
            } else {
                // A plain name is looked up in every project, in the order allprojects returns.
                // Projects without such a task are left out.
                root.allprojects.mapNotNull { it.tasks.findByName(arg) }
            }
            require(last.isNotEmpty()) { "Task '$arg' not found in root project '${root.name}'." }
            // The same task may be selected twice; plan keeps each task only once.
            selected += last
        }
        return selected
    }

    private fun setOption(task: Task, name: String, value: String) {
        // The search goes from the runtime class up through its superclasses and looks only at
        // declared methods. The first method whose @Option name matches wins, so a subclass's
        // option is found before a superclass's.
        val method = generateSequence<Class<*>>(task.javaClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull { it.getAnnotation(Option::class.java)?.option == name }
            ?: throw IllegalArgumentException("Unknown command-line option '--$name' for task ${task.path}")
        // Option methods may be non-public, so reflection access is enabled before the invoke.
        method.isAccessible = true
        // A one-parameter method is treated as a setter. Any other method is treated as a getter
        // that returns the Property to set.
        if (method.parameterCount == 1) {
            method.invoke(task, optionValue(method.parameterTypes[0], value))
        } else {
            @Suppress("UNCHECKED_CAST")
            val property = method.invoke(task) as Property<Any>
            // The type argument of Property<T> gives the value's type. A raw or non-class type
            // argument falls back to String.
            val type = (method.genericReturnType as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
            property.set(optionValue(type as? Class<*> ?: String::class.java, value))
        }
    }

    /**
     * For Boolean options, "" and any case of "true" give true, and every other text gives false.
     * Options of any other type receive the raw string.
     */
    private fun optionValue(type: Class<*>, value: String): Any =
        if (type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType) value.isEmpty() || value.toBoolean() else value

    /**
     * Orders the tasks to run: each after its dependencies and after the scheduled tasks it must or
     * should run after, its finalizers after it, each task once.
     */
    private fun plan(requested: List<Task>, actionsOf: String?): List<Task> {
        // The first pass collects every task reachable through dependencies and finalizers. add
        // returns false for a repeat, so duplicates and cycles end the recursion.
        val scheduled = mutableSetOf<Task>()
        fun schedule(task: Task) {
            if (scheduled.add(task)) (task.dependencies(actionsOf) + task.finalizedBy.getDependencies(task)).forEach(::schedule)
        }
        requested.forEach(::schedule)
        // The second pass goes depth first. seen marks a task when placing starts, so a cycle
        // cannot recurse forever, and the linked set keeps placement order.
        val ordered = linkedSetOf<Task>()
        val seen = mutableSetOf<Task>()
        fun place(task: Task) {
            if (!seen.add(task)) return
            // Must-run-after and should-run-after links are followed only to tasks already
            // scheduled; they never bring in a new task. For example, if B must run after A and
            // both are requested with B first, A is still placed before B.
            val after = task.mustRunAfter.getDependencies(task) + task.shouldRunAfter.getDependencies(task)
            (task.dependencies(actionsOf) + after.filter { it in scheduled }).forEach(::place)
            ordered += task
            // Finalizers are placed right after their task, once their own dependencies have been
            // placed.
            task.finalizedBy.getDependencies(task).forEach(::place)
        }
        // Unrelated requested tasks keep their command-line order.
        requested.forEach(::place)
        return ordered.toList()
    }

    /**
     * Tasks of the filter package, or all tasks when there is no filter, follow their full task
     * dependencies. Other tasks follow only their lifecycle dependencies. Sorting by path makes
     * the order stable between runs.
     */
    private fun Task.dependencies(actionsOf: String?): List<Task> =
        (if (isOf(actionsOf)) taskDependencies else (this as TaskInternal).lifecycleDependencies)
            .getDependencies(this).sortedBy { it.path }

    /** Whether the task's own class is of the package [actionsOf] (every task is when it is null). */
    private fun Task.isOf(actionsOf: String?) = actionsOf == null || javaClass.name.startsWith("$actionsOf.")

    /** The task's actions to run: all of them, or only those of the package [actionsOf] for another's task. */
    private fun Task.actionsToRun(actionsOf: String?): List<Action<in Task>> {
        if (isOf(actionsOf)) return actions
        // getActionImplementation needs this hasher to name the class that implements each action.
        val hasher = (project as ProjectInternal).services.get(ClassLoaderHierarchyHasher::class.java)
        // Actions that are not ImplementationAwareTaskAction, or whose implementation class is
        // unknown, are dropped.
        return actions.filter {
            (it as? ImplementationAwareTaskAction)?.getActionImplementation(hasher)?.classIdentifier?.startsWith("$actionsOf.") == true
        }
    }

    /** Runs one task as Gradle's executer would, returning the outcome to print. */
    private fun execute(task: Task, actionsOf: String?): String {
        val internal = task as TaskInternal
        // Disabled tasks and failed onlyIf checks are caught before anything else, so they report
        // SKIPPED even when the task has no actions.
        if (!task.enabled || !internal.onlyIf.isSatisfiedBy(internal)) return "SKIPPED"
        // A task with no actions at all, such as a lifecycle task, reports UP-TO-DATE.
        if (task.actions.isEmpty()) return "UP-TO-DATE"
        val actions = task.actionsToRun(actionsOf)
        // This happens only for tasks of another package whose actions all come from elsewhere.
        if (actions.isEmpty()) return "SKIPPED (no actions of $actionsOf)"
        return try {
            val services = (task.project as ProjectInternal).services
            // Resolving walks the task's annotated properties. A failure while resolving is
            // reported as FAILED.
            val properties = DefaultTaskProperties.resolve(
                services.get(PropertyWalker::class.java),
                services.get(FileCollectionFactory::class.java),
                internal,
            )
            // A task whose @SkipWhenEmpty inputs are all empty does not run.
            val sources = properties.inputFileProperties.filter { it.behavior.shouldSkipWhenEmpty() }
            // A task without skip-when-empty inputs never reports NO-SOURCE. With two such inputs,
            // one non-empty input is enough for the task to run.
            if (sources.isNotEmpty() && sources.all { it.propertyFiles.isEmpty }) return "NO-SOURCE"
            // Gradle creates the declared output directories, and the parent directories of output files.
            properties.outputFileProperties.forEach { spec ->
                val location = spec.outputFile ?: return@forEach
                // Directory outputs are created themselves, while file outputs get only their
                // parent directories. A relative path with no parent gets nothing.
                if (spec.outputType == TreeType.DIRECTORY) location.mkdirs() else location.parentFile?.mkdirs()
            }
            // Gradle runs each task inside a build operation, which some plugins' actions look up.
            services.get(BuildOperationRunner::class.java).run(object : RunnableBuildOperation {
                // This gives the operation a display name, "Task :app:build" for the task
                // :app:build.
                override fun description() = BuildOperationDescriptor.displayName("Task ${task.path}")
                override fun run(context: BuildOperationContext) {
                    // Actions run in their list order. An exception from one skips the rest and
                    // reaches the catch as FAILED.
                    actions.forEach { action ->
                        // Incremental actions are given their changes: on this first and only run, every input is new.
                        (action as? InputChangesAwareTaskAction)?.setInputChanges(AllInputsAdded)
                        action.execute(task)
                    }
                    // The task is done when the work it handed to Gradle's workers is.
                    services.get(WorkerExecutor::class.java).await()
                }
            })
            "EXECUTED"
        } catch (e: Exception) {
            "FAILED: ${e.messages()}"
        }
    }

    /** The input changes of a non-incremental run: every input file is reported as added. */
    private object AllInputsAdded : InputChangesInternal {
        /**
         * false tells incremental actions to do their full work instead of processing deltas.
         */
        override fun isIncremental() = false
        /**
         * Every file of the collection is reported as one ADDED change, so an empty collection
         * gives no changes.
         */
        override fun getFileChanges(parameter: FileCollection): Iterable<FileChange> = parameter.files.map { added(it) }
        /**
         * get() is called on the provider, so it must have a value when an action asks for its
         * changes.
         */
        override fun getFileChanges(parameter: Provider<out FileSystemLocation>): Iterable<FileChange> =
            listOf(added(parameter.get().asFile))
        /**
         * This legacy listing stays empty, even though getFileChanges reports every file.
         */
        override fun getAllFileChanges(): Iterable<InputFileDetails> = emptyList()

        /**
         * One object serves both the current FileChange and the legacy InputFileDetails views of
         * the same added file.
         */
        private fun added(file: File) = object : FileChange, InputFileDetails {
            override fun getFile() = file
            override fun getChangeType() = ChangeType.ADDED
            // Anything that is not a directory, including a file that does not exist, is reported
            // as FILE.
            override fun getFileType() = if (file.isDirectory) FileType.DIRECTORY else FileType.FILE
            // The normalized path is only the file's name, not a path relative to any root.
            override fun getNormalizedPath() = file.name
            override fun isAdded() = true
            override fun isModified() = false
            override fun isRemoved() = false
        }
    }

    /**
     * Stops the shared build services that were created, closing them as Gradle does when a build
     * ends; false when one failed to stop.
     */
    private fun stopBuildServices(gradle: Gradle, out: PrintStream): Boolean =
        gradle.sharedServices.registrations.map { registration ->
            try {
                (registration.service as? RegisteredBuildServiceProvider<*, *>)?.maybeStop()
                // Registrations whose service is not a RegisteredBuildServiceProvider, or that
                // have nothing to stop, also count as stopped.
                true
            } catch (e: Exception) {
                out.println("FAILURE: Failed to stop service '${registration.name}': ${e.messages()}")
                // Recording false instead of returning lets map go on through every remaining
                // registration. all is checked only once all of them have been tried.
                false
            }
        }.all { it }

    /**
     * The cause chain is walked, null messages are skipped and repeated ones dropped. For example,
     * RuntimeException("a") caused by IOException("b") gives "a\n  > b".
     */
    private fun Throwable.messages(): String =
        generateSequence(this) { it.cause }.mapNotNull { it.message }.distinct().joinToString("\n  > ")
}
