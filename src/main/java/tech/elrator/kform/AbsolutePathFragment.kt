package tech.elrator.kform

/**
 * One fragment of an [AbsolutePath]: an [Id] naming a child, or one of the special fragments
 * [Wildcard] (`*`), [RecursiveWildcard] (`**`) and [CollectionEnd] (`$end`).
 *
 * Fragments compare by value, so they can serve as map keys.
 */
sealed class AbsolutePathFragment {
    /**
     * Fragment naming a child by [id]: a property name, or the index or row id of a collection.
     */
    data class Id(val id: String) : AbsolutePathFragment() {
        /** Fragment naming a collection element by its numeric [id]. */
        constructor(id: Int) : this(id.toString())

        override fun toString(): String = id
    }

    /** Fragment matching any one child; written `*`. */
    data object Wildcard : AbsolutePathFragment() {
        override fun toString(): String = "*"
    }

    /** Fragment matching any number of descendants, none included; written `**`. */
    data object RecursiveWildcard : AbsolutePathFragment() {
        override fun toString(): String = "**"
    }

    /** Fragment naming the position past the last element of a collection; written `$end`. */
    data object CollectionEnd : AbsolutePathFragment() {
        override fun toString(): String = "\$end"
    }
}
