package tech.elrator.kform.collections

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.Path

/**
 * A collection mapping [Path] instances to values. A path may
 * be assigned multiple values.
 *
 */
interface PathMultimap<out T> {

    /**
     * Returns the number of all entries in the multimap.
     */
    val size: Int

    /**
     * Derived only from size, so implementations need to keep size accurate; a single path holding
     * two values gives size 2, not empty.
     */
    fun isEmpty(): Boolean = size == 0

    /**
     * Returns a sequence of all entries in this multimap.
     */
    val entries: Sequence<PathMultimapEntry<T>> get() = entries(AbsolutePath.MATCH_ALL)

    /**
     * Returns `true` if this multimap contains at least one value at the
     * specified [path].
     */
    fun containsPath(path: Path): Boolean

    /** @see containsPath */
    fun containsPath(path: String): Boolean = containsPath(AbsolutePath(path))

    /** @see containsPath */
    operator fun contains(path: Path): Boolean = containsPath(path)

    /** @see containsPath */
    operator fun contains(path: String): Boolean = containsPath(path)

    /**
     * Returns `true` if this multimap contains value with the specified [entryId].
     * @see PathMultimapEntry.id
     */
    fun containsEntry(entryId: Int): Boolean

    /** @see containsEntry */
    operator fun contains(entryId: Int): Boolean = containsEntry(entryId)

    /**
     * Returns `true` if this multimap contains at least one value equal
     * to the specified [value].
     */
    fun containsValue(value: @UnsafeVariance T): Boolean

    /** @see containsValue */
    operator fun contains(value: @UnsafeVariance T): Boolean = containsValue(value)


    /**
     * Returns a sequence of all values at paths matching the specified [path].
     */
    fun get(path: Path): Sequence<T>

    /** @see get */
    operator fun get(path: String): Sequence<T> = get(AbsolutePath(path))

    /**
     * Returns the value with the specified [entryId].
     * @see PathMultimapEntry.id
     */
    fun getEntry(entryId: Int): PathMultimapEntry<T>?

    /** @see getEntry */
    operator fun get(entryId: Int): PathMultimapEntry<T>? = getEntry(entryId)


    /**
     * Returns the first value at a path matching the specified [path].
     * Will return `null` if there is no such value.
     *
     * This function is effectively equivalent to:
     *
     * ```kotlin
     * fun <T> PathMultimap<T>.getOne(path: Path): T? =
     *     get(path).firstOrNull()
     * ```
     */
    fun getOne(path: Path): T? = get(path).firstOrNull()

    /** @see getOne */
    fun getOne(path: String): T? = getOne(AbsolutePath(path))


    /**
     * Returns a sequence of all entries matching the specified [path] expression.
     *
     * An entry contains an absolute [path], a (not necessarily unique) [value] at that path,
     * and a unique [id] assigned to distinguish between values under the same path.
     */
    fun entries(path: Path = AbsolutePath.MATCH_ALL): Sequence<PathMultimapEntry<T>>

    /** @see entries */
    fun entries(path: String): Sequence<PathMultimapEntry<T>> = entries(AbsolutePath(path))

    /**
     * Returns a sequence of all values in this multimap.
     */
    val values: Sequence<T> get() = entries.map { it.value }
}
