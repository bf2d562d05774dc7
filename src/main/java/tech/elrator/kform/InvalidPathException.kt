package tech.elrator.kform

/**
 * Thrown when [path] matches no value or schema, or has a form not allowed where it is used.
 *
 * Deliberately not an [IllegalArgumentException]: callers catch those around path lookups for other
 * reasons.
 */
class InvalidPathException(path: AbsolutePath, message: String) : AtPathException(path, message)
