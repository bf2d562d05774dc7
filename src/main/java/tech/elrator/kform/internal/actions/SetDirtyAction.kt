/*
 * Marks value states dirty by starting from each state matching the path and walking up through
 * its parents. A DirtyChange event is emitted for each state it flips. The walk stops at a state
 * that is already dirty, at a missing state, or at the root.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.StateEvent
import tech.elrator.kform.internal.AccessIsDirty
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

/** Marks the values matching [path] as dirty, and their ancestors with them. */
internal class SetDirtyAction(
    formManager: FormManager,
    private val path: AbsolutePath
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessIsDirty(ActionAccessType.Write)
    )
    /**
     * Declares the path and all its ancestors, since the upward walk may write isDirty on any of
     * them.
     */
    override val accessedPaths: List<AbsolutePath> = parentPaths(path) + path

    override fun toString() = "SetDirty($path)"

    override suspend fun runValueState() {
        for (startInfo in stateInfo(path)) {
            var info = startInfo
            // Walks up until a state is already dirty: its ancestors are dirty too.
            while (true) {
                // A missing state ends the walk for this start and leaves its ancestors unchanged.
                val state = info.state as StateImpl? ?: break
                if (state.isDirty) break
                state.isDirty = true
                formManager.eventsBus.emit(StateEvent.DirtyChange(true, info.path, info.schema))
                if (info.path == AbsolutePath.ROOT) break
                // single() throws unless the parent path yields exactly one state.
                info = stateInfo(info.path.parent()).single()
            }
        }
    }
}
