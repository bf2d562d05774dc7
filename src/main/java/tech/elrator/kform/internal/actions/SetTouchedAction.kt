/*
 * Marks each state found at a path as touched, then climbs toward the root, touching every
 * ancestor until one is already touched or the root is reached. Each newly touched state emits a
 * touched event, and a display event when its status is not Valid. A newly touched state with a
 * dominant issue severity bumps the error or warning counter on every ancestor up to the root. The
 * declared accesses and paths cover this whole upward walk.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.DisplayStatus
import tech.elrator.kform.FormManager
import tech.elrator.kform.StateEvent
import tech.elrator.kform.StateInfo
import tech.elrator.kform.ValidationIssueSeverity
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.ParentStateImpl
import tech.elrator.kform.internal.StateImpl

internal class SetTouchedAction(
    formManager: FormManager,
    private val path: AbsolutePath
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessIsTouched(ActionAccessType.Write),
        AccessValidationState(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Write)
    )
    /**
     * Ancestors are included because the walk writes touched flags and counters on them, not just
     * on the target.
     */
    override val accessedPaths: List<AbsolutePath> = parentPaths(path) + path

    override fun toString() = "SetTouched($path)"

    override suspend fun runValueState() {
        // Each state info returned for the path is walked on its own.
        for (info in stateInfo(path)) setTouched(info)
    }

    // Marks the state as touched and walks up its ancestors until one is already touched
    private suspend fun setTouched(startInfo: StateInfo<*>) {
        var info: StateInfo<*> = startInfo
        while (true) {
            // A missing state ends the walk.
            val state = info.state as StateImpl? ?: return
            // Stopping here is sound because this walk leaves every touched state with touched
            // ancestors.
            if (state.isTouched) return
            val schema = info.schema
            val path = info.path
            state.isTouched = true
            formManager.eventsBus.emit(StateEvent.TouchedChange(true, path, schema))
            val newDisplayStatus = state.displayStatus()
            if (newDisplayStatus != DisplayStatus.Valid) {
                formManager.eventsBus.emit(StateEvent.DisplayChange(newDisplayStatus, path, schema))
            }
            // Reached the root, exit the loop
            if (info.path == AbsolutePath.ROOT) return
            val parentPath = path.parent()
            // The severity is counted on the parent chain only, since a state's own counter tracks
            // descendants.
            state.dominantIssueSeverity()?.let { dominantIssueSeverity ->
                incrementDescendantsDisplayingIssues(parentPath, dominantIssueSeverity)
            }
            // single() throws unless exactly one state exists at the parent path.
            info = stateInfo(parentPath).single()
        }
    }

    private suspend fun incrementDescendantsDisplayingIssues(startPath: AbsolutePath, dominantIssueSeverity: ValidationIssueSeverity) {
        var path = startPath
        while (true) {
            val info = stateInfo(path).single()
            // The cast requires every ancestor on the chain to be a parent state.
            val state = info.state as ParentStateImpl
            val oldDisplayStatus = state.displayStatus()
            when (dominantIssueSeverity) {
                ValidationIssueSeverity.Error -> state.descendantsDisplayingErrors +=1
                else -> state.descendantsDisplayingWarnings += 1
            }
            val newDisplayStatus = state.displayStatus()
            // A display change is emitted only when the counter update alters the status, for
            // example when a counter goes from 0 to 1.
            if (oldDisplayStatus != newDisplayStatus) {
                formManager.eventsBus.emit(StateEvent.DisplayChange(newDisplayStatus, path, info.schema))
            }
            // Reached the root, exit the loop
            if (path == AbsolutePath.ROOT) return
            path = path.parent()
        }
    }
}
