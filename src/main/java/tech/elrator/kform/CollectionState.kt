package tech.elrator.kform

/**
 * The states of the elements of a collection, which can be removed.
 */
interface CollectionState : ParentState {
    /** Whether the element [key] has a slot. */
    fun hasState(key: AbsolutePathFragment.Id): Boolean

    /** Removes the slot of the element [key]. */
    fun removeState(key: AbsolutePathFragment.Id)
}
