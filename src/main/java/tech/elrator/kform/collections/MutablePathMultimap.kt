package tech.elrator.kform.collections

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.Path

/**
 * A path can hold several values, each with its own entry ID; put always appends and never
 * replaces.
 */
interface MutablePathMultimap<T>: PathMultimap<T> {
    /**
     * Append a [value] to the specified [path]. The value becomes the
     * last value at that location.
     *
     * @return The entry ID of the value, can be used to remove the value.
     */
    fun put(path: Path, value: T): Int

    fun put(path: String, value: T): Int = put(AbsolutePath(path), value)

    /**
     * Add all of the values in multimap [pathMultimap] into this multimap.
     *
     * @return The entry IDs of all values added.
     */
    fun putAll(pathMultimap: PathMultimap<T>): List<Int> = pathMultimap.entries.map {
        // The source entry's ID is dropped, so each value gets a fresh ID from this multimap.
        val (path, value) = it
        put(path, value)
    }.toList()

    /**
     * Remove all values associated with the [path].
     */
    fun remove(path: Path): List<PathMultimapEntry<T>>

    /**
     * Removes every value at the path and returns the removed entries.
     */
    fun remove(path: String): List<PathMultimapEntry<T>> = remove(AbsolutePath(path))


    /**
     * Removes the entry with the specified [entryId] from the tree.
     */
    fun removeEntry(entryId: Int): PathMultimapEntry<T>?

    /**
     * Removes all entries from the multimap.
     */
    fun clear()
}
