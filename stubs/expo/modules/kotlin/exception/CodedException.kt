/*
 * Stand-in for Expo's CodedException: an exception with a message and a cause.
 */
package expo.modules.kotlin.exception

open class CodedException(message: String, cause: Throwable? = null) : Exception(message, cause)
