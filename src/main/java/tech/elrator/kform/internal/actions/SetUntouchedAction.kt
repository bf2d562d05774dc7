package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.DisplayStatus
import tech.elrator.kform.FormManager
import tech.elrator.kform.StateEvent
import tech.elrator.kform.ValidationIssueSeverity
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.ParentStateImpl
import tech.elrator.kform.internal.StateImpl

/** Marks the values matching [path] as untouched, and their descendants with them. */
internal class SetUntouchedAction(
    formManager: FormManager,
    private val path: AbsolutePath
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessIsTouched(ActionAccessType.Write),
        AccessValidationState(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Write)
    )
    // Ancestors are listed because their counters of descendants displaying issues are lowered.
    override val accessedPaths: List<AbsolutePath> =
        parentPaths(path) + (path + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "SetUntouched($path)"

    override suspend fun runValueState() {
        for (info in stateInfo(path + AbsolutePathFragment.RecursiveWildcard)) {
            val state = info.state as StateImpl? ?: continue
            if (!state.isTouched) continue
            val oldDisplayStatus = state.displayStatus()
            state.isTouched = false
            formManager.eventsBus.emit(StateEvent.TouchedChange(false, info.path, info.schema))
            if (oldDisplayStatus != DisplayStatus.Valid) {
                formManager.eventsBus.emit(StateEvent.DisplayChange(DisplayStatus.Valid, info.path, info.schema))
            }
            // The state no longer displays its issues, so no ancestor counts it any more.
            val severity = state.dominantIssueSeverity()
            if (severity != null && info.path != AbsolutePath.ROOT) {
                decrementDescendantsDisplayingIssues(info.path.parent(), severity)
            }
        }
    }

    private suspend fun decrementDescendantsDisplayingIssues(startPath: AbsolutePath, severity: ValidationIssueSeverity) {
        var path = startPath
        while (true) {
            val info = stateInfo(path).single()
            val state = info.state as ParentStateImpl
            val oldDisplayStatus = state.displayStatus()
            when (severity) {
                ValidationIssueSeverity.Error -> state.descendantsDisplayingErrors -= 1
                else -> state.descendantsDisplayingWarnings -= 1
            }
            val newDisplayStatus = state.displayStatus()
            if (oldDisplayStatus != newDisplayStatus) {
                formManager.eventsBus.emit(StateEvent.DisplayChange(newDisplayStatus, path, info.schema))
            }
            if (path == AbsolutePath.ROOT) return
            path = path.parent()
        }
    }
}
