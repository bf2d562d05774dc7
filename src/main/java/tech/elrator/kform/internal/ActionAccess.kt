package tech.elrator.kform.internal

/** Whether an action reads or writes a kind of data. */
internal enum class ActionAccessType { Read, Write }

/**
 * Kind of data an action accesses, compared by class. Path-independent kinds conflict whatever
 * paths the actions access.
 */
internal sealed class ActionAccess(val type: ActionAccessType) {
    internal open val pathIndependent: Boolean get() = false

    override fun toString(): String = "${this::class.simpleName}($type)"
}

/** Values and the shape of the state tree. */
internal class AccessValueStateTree(type: ActionAccessType) : ActionAccess(type)

/** Touched flags. */
internal class AccessIsTouched(type: ActionAccessType) : ActionAccess(type)

/** Dirty flags. */
internal class AccessIsDirty(type: ActionAccessType) : ActionAccess(type)

/** Validation status, cached and external issues. */
internal class AccessValidationState(type: ActionAccessType) : ActionAccess(type)

/** Counters of descendants displaying errors and warnings. */
internal class AccessDescendantsDisplayingIssues(type: ActionAccessType) : ActionAccess(type)

/** Deferred states of stateful validations. */
internal class AccessStatefulValidationDeferredState(type: ActionAccessType) : ActionAccess(type)

/** Deferred states of stateful computed values. */
internal class AccessStatefulComputedValueDeferredState(type: ActionAccessType) : ActionAccess(type)

/** External contexts (not tied to paths). */
internal class AccessExternalContext(type: ActionAccessType) : ActionAccess(type) {
    override val pathIndependent: Boolean get() = true
}

/** The validation daemon (not tied to paths), so starts and stops run in order. */
internal class AccessValidationDaemon(type: ActionAccessType) : ActionAccess(type) {
    override val pathIndependent: Boolean get() = true
}
