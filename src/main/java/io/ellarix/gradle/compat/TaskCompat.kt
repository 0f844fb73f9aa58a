/*
 * Task lookup and wiring helpers that work across Gradle versions. namedCompat filters a task
 * collection by name with named(Spec) when GradleCompat reports it exists, and with matching
 * otherwise. wireProducerDependency uses namedCompat to make a consumer depend on a producer found
 * by name. namedOrNull turns lookup failures into null but lets fatal Gradle failures through.
 */
@file:JvmName("GradleCompatKt")

package io.ellarix.gradle.compat

import io.ellarix.gradle.internal.throwIfFatalGradleFailure
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.specs.Spec
import org.gradle.api.tasks.TaskCollection
import org.gradle.api.tasks.TaskProvider

/**
 * Version-resilient task lookup used by plugin internals.
 */
fun <T : Task> TaskCollection<T>.namedCompat(nameFilter: Spec<String>): TaskCollection<T> {
    // The flag is read from GradleCompat on every call, and both branches return a live filtered
    // collection.
    return if (GradleCompat.HAS_NAMED_WITH_SPEC) {
        named(nameFilter)
    } else {
        // Below 8.6, filters task objects instead, which realizes each task to read its name.
        matching { nameFilter.isSatisfiedBy(it.name) }
    }
}

/**
 * Null when no task has this name or it is not a T; fatal Gradle failures still propagate.
 */
internal inline fun <reified T : Task> TaskCollection<T>.namedOrNull(name: String): TaskProvider<T>? =
    runCatching { named(name, T::class.java) }.getOrElse { error ->
        throwIfFatalGradleFailure(error)
        // This is reached only after throwIfFatalGradleFailure has returned, that is, for a
        // failure it did not treat as fatal.
        null
    }

/**
 * Version-resilient task dependency wiring.
 *
 * Uses namedCompat to avoid hard requirement on named(Spec) API for older versions.
 */
fun wireProducerDependency(target: Project, consumer: TaskProvider<out Task>, producerName: String) {
    // The dependency is on a live collection, so a producer registered later still counts; an
    // empty match adds no dependency.
    val producerProvider = target.tasks.withType(Task::class.java).namedCompat { it == producerName }
    // configure is lazy, so the dependency is added only when the consumer task is realized.
    consumer.configure { dependsOn(producerProvider) }
}
