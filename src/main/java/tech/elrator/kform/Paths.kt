package tech.elrator.kform

/** Conversions of paths, for callers that prefer a qualified call or Java. */
object Paths {
    /** Absolute form of [path]; a relative one is resolved from the root. */
    @JvmStatic
    fun toAbsolutePath(path: Path): AbsolutePath = path.toAbsolutePath()
}

/** Absolute form of this path; a relative one is resolved from the root. */
fun Path.toAbsolutePath(): AbsolutePath = this as? AbsolutePath ?: AbsolutePath(this)

/**
 * Absolute form of a [Path] or of a path string, as used for keys of any type.
 *
 * @throws IllegalArgumentException If this is neither a [Path] nor a [String].
 */
fun Any.toAbsolutePath(): AbsolutePath = when (this) {
    is Path -> toAbsolutePath()
    is String -> AbsolutePath(this)
    else -> throw IllegalArgumentException("Cannot convert '$this' to a path.")
}
