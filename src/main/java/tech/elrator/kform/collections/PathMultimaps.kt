package tech.elrator.kform.collections

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.Path
import tech.elrator.kform.toAbsolutePath

/**
 * Appends rather than replaces, so `m[p] = v` twice leaves two values at p; the new entry ID is
 * returned.
 */
operator fun <T> MutablePathMultimap<T>.set(path: Path, value: T) = put(path, value)
operator fun <T> MutablePathMultimap<T>.set(path: String, value: T) = put(AbsolutePath(path), value)

/**
 * Returns a new read-only [PathMultimap] with nodes of specified type filled with specified initial [pairs].
 */
fun <T> pathMultimapOf(vararg pairs: Pair<Any, T>): PathMultimap<T> = mutablePathMultimapOf(*pairs)

/**
 * Returns a new [MutablePathMultimap] with nodes of specified type filled with specified initial [pairs].
 */
fun <T> mutablePathMultimapOf(vararg pairs: Pair<Any, T>): MutablePathMultimap<T> {
    val m = if (pairs.isEmpty()) PathTrie<T>() else PathTrie<T>(pairs.size)
    pairs.forEach {
        // Keys of any type go through toAbsolutePath; repeated keys add separate entries.
        m[it.first.toAbsolutePath()] = it.second
    }
    return m
}

/**
 * Converts this PathMultimap to a [Map]. Duplicate keys will be merged into lists.
 */
fun <T> PathMultimap<T>.toMap(): Map<AbsolutePath, List<T>> {
    // Insertion order keeps paths in first-seen order; size counts entries, so it is never less
    // than the number of distinct paths.
    val map = LinkedHashMap<AbsolutePath, MutableList<T>>(size)
    for ((path, value) in entries) {
        map.getOrPut(path) { ArrayList() } += value
    }
    return map
}
