package tech.elrator.kform

/**
 * The states of the children of a value.
 */
interface ParentState : State {
    /**
     * States of the children at [fragment], where [path] is the parent's path; a
     * [AbsolutePathFragment.Wildcard] yields every child, in order.
     */
    fun childrenStates(path: AbsolutePath, fragment: AbsolutePathFragment): Sequence<StateInfo<*>>

    /** Sets the state of the child [key]. */
    fun setState(key: AbsolutePathFragment.Id, state: State?)
}
