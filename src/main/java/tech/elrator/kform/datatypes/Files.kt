@file:JvmName("Files")

package tech.elrator.kform.datatypes

/**
 * Provides a shared instance representing an empty placeholder [File].
 * This can be used as a default or fallback when a [File] object is needed but no specific
 * file content is available.
 *
 * This instance is [File.EMPTY_PLACEHOLDER_FILE] and should be treated as read-only.
 */
fun emptyPlaceholderFile(): File = File.EMPTY_PLACEHOLDER_FILE
