/*
 * Clears the dirty flag of each state matching the path with a recursive wildcard appended. A
 * DirtyChange(false) is emitted only for states that were dirty, and missing states are skipped.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.FormManager
import tech.elrator.kform.StateEvent
import tech.elrator.kform.internal.AccessIsDirty
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

/** Marks the values matching [path] as pristine, and their descendants with them. */
internal class SetPristineAction(
    formManager: FormManager,
    private val path: AbsolutePath
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessIsDirty(ActionAccessType.Write)
    )
    /**
     * Same pattern that runValueState queries, so the declared paths cover every state it writes.
     */
    override val accessedPaths: List<AbsolutePath> = listOf(path + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "SetPristine($path)"

    override suspend fun runValueState() {
        for (info in stateInfo(path + AbsolutePathFragment.RecursiveWildcard)) {
            val state = info.state as StateImpl? ?: continue
            // Skipping clean states means a repeated call emits no events.
            if (!state.isDirty) continue
            state.isDirty = false
            formManager.eventsBus.emit(StateEvent.DirtyChange(false, info.path, info.schema))
        }
    }
}
