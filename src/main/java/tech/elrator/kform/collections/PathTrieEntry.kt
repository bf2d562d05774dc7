/*
 * Data-class entry whose equality and hashing cover path, value and id.
 */
package tech.elrator.kform.collections

import tech.elrator.kform.AbsolutePath

data class PathTrieEntry<out T>(
    override val path: AbsolutePath,
    override val value: T,
    override val id: Int
): PathMultimapEntry<T>
