package io.ellarix.gradle.report

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Unified logger for the Ellarix Gradle plugin.
 *
 * Delegates user-facing messages to native Gradle logging via SLF4J:
 * - [info] / [debug] → SLF4J info / debug
 * - [warn] → records in [EllarixBuildReportService] + logs via SLF4J warn
 * - [error] → records in [EllarixBuildReportService] + logs via SLF4J error
 *
 * Level filtering is left to Gradle's native logging.
 *
 * No-ops gracefully when not bound to a build report service.
 *
 * @param name Logger name.
 */
class EllarixLogger(name: String) {

  private val delegate: Logger = LoggerFactory.getLogger(name)
  /**
   * An AtomicReference, so a bind or unbind on one thread is seen by log calls on other threads.
   */
  private val serviceRef = AtomicReference<EllarixBuildReportService?>(null)
  /**
   * Keeps the messages already handled by errorOnce. It is concurrent because log calls may come
   * from several threads.
   */
  private val reportedOnceErrors: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

  /** Bind to the build report service so warn/error are collected for the final summary. */
  fun bind(service: EllarixBuildReportService) {
    serviceRef.set(service)
  }

  /** Unbind from the build report service. */
  fun unbind() {
    serviceRef.set(null)
  }

  /**
   * Log a warning.
   * Delegates to SLF4J → Gradle native warning output.
   * Records in [EllarixBuildReportService] for the final summary.
   */
  fun warn(message: String) {
    delegate.warn(message)
    // Blank messages are still logged but never reach the build report.
    if (message.isBlank()) return
    // When no service is bound, the null-safe call skips recording and only the SLF4J output
    // remains.
    serviceRef.get()?.recordWarning(message)
  }

  /**
   * Records a warning for the summary/report without emitting it at warn level
   * (the message is only logged at debug level).
   */
  fun recordWarning(message: String) {
    delegate.debug(message)
    if (message.isBlank()) return
    serviceRef.get()?.recordWarning(message)
  }

  /**
   * Log an error.
   * Delegates to SLF4J → Gradle native error output.
   * Records in [EllarixBuildReportService] for the final summary.
   */
  fun error(message: String) {
    delegate.error(message)
    if (message.isBlank()) return
    serviceRef.get()?.recordError(message)
  }

  /**
   * Like [error] but records each distinct message in the build report only once;
   * every call is still logged.
   */
  fun errorOnce(message: String) {
    delegate.error(message)
    if (message.isBlank()) return
    // add returns false for a repeat, so only the first occurrence is recorded. The message is
    // remembered even when no service is bound, so a message first seen while unbound is never
    // recorded later.
    if (reportedOnceErrors.add(message)) {
      serviceRef.get()?.recordError(message)
    }
  }

  /** Log an error together with [throwable]. */
  fun error(message: String, throwable: Throwable) {
    delegate.error(message, throwable)
    if (message.isBlank()) return
    serviceRef.get()?.recordError(message)
  }

  /** Log an informational message (visible with `--info` / `-i`). */
  fun info(message: String) {
    delegate.info(message)
  }

  /**
   * Log a debug message (visible with `--debug`).
   * Delegates to SLF4J → Gradle native debug output.
   */
  fun debug(message: String) {
    delegate.debug(message)
  }

  /** Check if debug logging is enabled. */
  fun isDebugEnabled(): Boolean = delegate.isDebugEnabled
}
