package tech.elrator.kform.collections

import tech.elrator.kform.AbsolutePath

interface PathMultimapEntry<out T> {
    val path: AbsolutePath

    operator fun component1(): AbsolutePath = path

    val value: T

    operator fun component2(): T = value

    /** A unique ID for this entry. Can be used to directly access (or remove) this particular entry. */
    val id: Int

    /**
     * Allows destructuring an entry as (path, value, id).
     */
    operator fun component3(): Int = id
}
