package tech.elrator.kform

/**
 * Path to values of a form, absolute or relative, written like `/a/b`, `../c` or `**`.
 *
 * `/` is the root and separates fragments; `*`, `**` and `$end` are the special
 * [AbsolutePathFragment]s, `.` is the current value, `..` the parent and anything else an
 * [AbsolutePathFragment.Id]. A relative path keeps its leading `..` as [parentCount]; every other `..`
 * and `.` is applied when parsing.
 *
 * Paths compare by value, whatever their class: `Path("/a") == AbsolutePath("/a")`.
 */
open class Path internal constructor(
    /** Whether this path starts at the root. */
    internal val isAbsolute: Boolean,
    /** Number of leading `..` of a relative path. */
    internal val parentCount: Int,
    fragments: List<AbsolutePathFragment>,
) {
    /** Fragments of this path after its leading `..`. */
    val fragments: List<AbsolutePathFragment> = fragments.toList()

    /**
     * Parses [path], relative or absolute.
     *
     * @throws IllegalArgumentException If `..` goes above the root of an absolute path.
     */
    constructor(path: String) : this(parsePath(path))

    private constructor(path: Path) : this(path.isAbsolute, path.parentCount, path.fragments)

    /** Appends [path] to this one, applying its leading `..`; its absoluteness is ignored. */
    open operator fun plus(path: Path): Path = joinPaths(this, path)

    /** Appends [fragment] to this path. */
    open operator fun plus(fragment: AbsolutePathFragment): Path =
        Path(isAbsolute, parentCount, fragments + fragment)

    override fun equals(other: Any?): Boolean =
        other is Path && isAbsolute == other.isAbsolute && parentCount == other.parentCount &&
            fragments == other.fragments

    override fun hashCode(): Int = (isAbsolute.hashCode() * 31 + parentCount) * 31 + fragments.hashCode()

    override fun toString(): String =
        if (isAbsolute) fragments.joinToString("/", prefix = "/")
        else (List(parentCount) { ".." } + fragments.map { it.toString() }).joinToString("/").ifEmpty { "." }

    companion object {
        /** Relative path matching every child: `*`. */
        @JvmField
        val CHILDREN = Path("*")

        /** Relative path matching every descendant: `**`. */
        @JvmField
        val DESCENDANTS = Path("**")
    }
}

private fun parsePath(path: String): Path {
    val isAbsolute = path.startsWith("/")
    var parentCount = 0
    val fragments = ArrayList<AbsolutePathFragment>()
    for (segment in path.split("/")) {
        when (segment) {
            "", "." -> {}
            ".." -> when {
                fragments.isNotEmpty() -> fragments.removeAt(fragments.lastIndex)
                isAbsolute -> throw IllegalArgumentException("Path '$path' goes above the root.")
                else -> parentCount++
            }
            "*" -> fragments += AbsolutePathFragment.Wildcard
            "**" -> fragments += AbsolutePathFragment.RecursiveWildcard
            "\$end" -> fragments += AbsolutePathFragment.CollectionEnd
            else -> fragments += AbsolutePathFragment.Id(segment)
        }
    }
    return Path(isAbsolute, parentCount, fragments)
}

/**
 * Appends [path] to [base], its leading `..` first removing fragments of [base]; keeps the
 * absoluteness of [base].
 */
internal fun joinPaths(base: Path, path: Path): Path {
    val kept = base.fragments.size - path.parentCount
    if (kept < 0 && base.isAbsolute) {
        throw IllegalArgumentException("Path '$path' goes above the root of '$base'.")
    }
    return Path(
        base.isAbsolute,
        base.parentCount + maxOf(-kept, 0),
        base.fragments.take(maxOf(kept, 0)) + path.fragments,
    )
}
