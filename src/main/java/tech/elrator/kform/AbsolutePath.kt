package tech.elrator.kform

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Path starting at the root of a form, such as `/rows/2/name`; `/` alone is [ROOT].
 *
 * It may hold wildcards, in which case it is a pattern matching several values. It is serialized as
 * its string.
 */
@Serializable(with = AbsolutePathSerializer::class)
class AbsolutePath(fragments: List<AbsolutePathFragment>) : Path(true, 0, fragments) {
    /**
     * Path from [path]; a relative one is resolved from the root.
     *
     * @throws IllegalArgumentException If a relative [path] starts with `..`.
     */
    constructor(path: Path) : this(
        if (path.parentCount == 0) path.fragments
        else throw IllegalArgumentException("Path '$path' goes above the root.")
    )

    /**
     * Parses [path]; a relative one is resolved from the root.
     *
     * @throws IllegalArgumentException If `..` goes above the root.
     */
    constructor(path: String) : this(Path(path))

    /** Path made of [fragments]. */
    constructor(vararg fragments: AbsolutePathFragment) : this(fragments.asList())

    /** Number of fragments. */
    val size: Int get() = fragments.size

    /** Last fragment, or `null` for [ROOT]. */
    val lastFragment: AbsolutePathFragment? get() = fragments.lastOrNull()

    /** Fragment at index [i]. */
    operator fun get(i: Int): AbsolutePathFragment = fragments[i]

    /** Fragment at index [i], the same as [get]. */
    fun fragment(i: Int): AbsolutePathFragment = fragments[i]

    /** Iterates the fragments; the path is deliberately not [Iterable], so `list + path` adds one element. */
    operator fun iterator(): Iterator<AbsolutePathFragment> = fragments.iterator()

    /** Whether this is [ROOT]. */
    fun isRoot(): Boolean = fragments.isEmpty()

    /** Whether any fragment is `*` or `**`. */
    fun hasAnyWildcard(): Boolean =
        fragments.any { it == AbsolutePathFragment.Wildcard || it == AbsolutePathFragment.RecursiveWildcard }

    /**
     * Path without the last fragment.
     *
     * @throws IllegalStateException For [ROOT].
     */
    fun parent(): AbsolutePath {
        check(!isRoot()) { "The root path has no parent." }
        return AbsolutePath(fragments.dropLast(1))
    }

    /** Ancestors of this path, nearest first and ending with [ROOT]; empty for [ROOT]. */
    fun parentPaths(): List<AbsolutePath> = (size - 1 downTo 0).map { AbsolutePath(fragments.take(it)) }

    /** Path with [fragments] appended. */
    fun append(vararg fragments: AbsolutePathFragment): AbsolutePath =
        AbsolutePath(this.fragments + fragments)

    override operator fun plus(fragment: AbsolutePathFragment): AbsolutePath = append(fragment)

    override operator fun plus(path: Path): AbsolutePath = AbsolutePath(joinPaths(this, path))

    /**
     * Resolves [path] against this one as a directory: an absolute [path] is returned as is, a
     * relative one has its `..` applied to this path and its fragments appended.
     *
     * @throws IllegalArgumentException If [path] goes above the root.
     */
    fun resolve(path: Path): AbsolutePath = if (path.isAbsolute) AbsolutePath(path) else this + path

    /** Relative path that [resolve] turns from [path] into this one. */
    fun relativeTo(path: AbsolutePath): Path {
        var common = 0
        while (common < minOf(size, path.size) && this[common] == path[common]) common++
        return Path(false, path.size - common, fragments.drop(common))
    }

    /**
     * Whether every path matched by [path] is matched by this pattern, read fragment by fragment:
     * `**` takes any run of fragments of [path], `*` any one fragment but `**`, and an id only an
     * equal one. A relative [path] is resolved from the root.
     */
    operator fun contains(path: Path): Boolean {
        val other = AbsolutePath(path).fragments
        // Positions of `other` up to which the fragments seen so far can have matched.
        var ends = setOf(0)
        for (fragment in fragments) {
            ends = when (fragment) {
                AbsolutePathFragment.RecursiveWildcard -> (ends.min()..other.size).toSet()
                AbsolutePathFragment.Wildcard ->
                    ends.filter { it < other.size && other[it] != AbsolutePathFragment.RecursiveWildcard }
                        .map { it + 1 }.toSet()
                else -> ends.filter { it < other.size && other[it] == fragment }.map { it + 1 }.toSet()
            }
            if (ends.isEmpty()) return false
        }
        return other.size in ends
    }

    companion object {
        /** The root path, `/`. */
        @JvmField
        val ROOT = AbsolutePath(emptyList())

        /** Path matching every value: the root followed by `**`. */
        @JvmField
        val MATCH_ALL = AbsolutePath(listOf(AbsolutePathFragment.RecursiveWildcard))
    }
}

/** Serializes an [AbsolutePath] as its string. */
internal class AbsolutePathSerializer : KSerializer<AbsolutePath> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("tech.elrator.kform.AbsolutePath", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: AbsolutePath) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): AbsolutePath = AbsolutePath(decoder.decodeString())
}
