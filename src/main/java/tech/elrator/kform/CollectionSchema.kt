package tech.elrator.kform

/**
 * A [ParentSchema] whose values are collections of elements of type [TChildren], which can be
 * added and removed.
 */
interface CollectionSchema<T, TChildren> : ParentSchema<T> {
    /** Whether the child of [value] at [fragment] may be removed. */
    suspend fun isValidRemoveFragment(value: T, fragment: AbsolutePathFragment): Boolean

    /** Removes the child of [parentValue] at [fragment]. */
    suspend fun remove(
        parentPath: AbsolutePath,
        parentValue: T,
        fragment: AbsolutePathFragment,
        eventsBus: SchemaEventsBus,
    )

    override fun childrenStatesContainer(): CollectionState
}
