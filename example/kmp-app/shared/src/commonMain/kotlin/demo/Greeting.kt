/*
 * Common-source function that returns one fixed greeting string for every target of this
 * multiplatform sample.
 */
package demo

fun greeting(): String = "Hello from the shared module"
