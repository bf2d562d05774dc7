package tech.elrator.kform

import kotlinx.coroutines.flow.Flow

/**
 * A [Schema] whose values have children, addressed by path fragments.
 *
 * [childrenSchemas] and [children] treat a plain [AbsolutePathFragment.Wildcard] as "all
 * children"; any other fragment they don't accept yields nothing.
 */
interface ParentSchema<T> : Schema<T> {
    /** Whether [fragment] may name a child schema of this schema. */
    fun isValidChildSchemaFragment(fragment: AbsolutePathFragment): Boolean

    /**
     * Schemas of the children at [fragment], where [schemaPath] is this schema's path and
     * [parentPath] the path as queried.
     */
    fun childrenSchemas(
        schemaPath: AbsolutePath,
        parentPath: AbsolutePath,
        fragment: AbsolutePathFragment,
    ): Sequence<SchemaInfo<*>>

    /** Whether [fragment] names an existing child of [value]. */
    suspend fun isValidChildFragment(value: T, fragment: AbsolutePathFragment): Boolean

    /** Information about the children of [parentValue] at [fragment]. */
    fun children(
        parentPath: AbsolutePath,
        schemaPath: AbsolutePath,
        parentValue: T,
        fragment: AbsolutePathFragment,
    ): Flow<ValueInfo<*>>

    /** Whether a child of [value] may be set at [fragment]. */
    suspend fun isValidSetFragment(value: T, fragment: AbsolutePathFragment): Boolean

    /** Sets the child of [parentValue] at [fragment] to [toSet]. */
    suspend fun set(
        parentPath: AbsolutePath,
        parentValue: T,
        fragment: AbsolutePathFragment,
        toSet: Any?,
        eventsBus: SchemaEventsBus,
    )

    /** A new, empty container for the states of the children of a value of this schema. */
    fun childrenStatesContainer(): ParentState
}
