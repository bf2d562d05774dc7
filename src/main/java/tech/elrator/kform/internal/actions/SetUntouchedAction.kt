/*
 * Clears the touched flag of each state matching the path with a recursive wildcard appended,
 * emitting a TouchedChange for each one. An untouched state is shown as Valid, so a
 * DisplayChange(Valid) follows when the state displayed something else before. The state's
 * dominant severity is then taken off its parent's descendants-displaying-issues count through
 * descendantsDisplayingIssuesToUpdate.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.DisplayStatus
import tech.elrator.kform.FormManager
import tech.elrator.kform.StateEvent
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

/** Marks the values matching [path] as untouched, and their descendants with them. */
internal class SetUntouchedAction(
    formManager: FormManager,
    private val path: AbsolutePath
) : ValueStateAction<Unit>(formManager) {
    /**
     * Validation state and the counters are only read here; counter changes are recorded in
     * descendantsDisplayingIssuesToUpdate for the follow-up update.
     */
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessIsTouched(ActionAccessType.Write),
        AccessValidationState(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Read)
    )
    override val accessedPaths: List<AbsolutePath> = listOf(path + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "SetUntouched($path)"

    override suspend fun runValueState() {
        for (info in stateInfo(path + AbsolutePathFragment.RecursiveWildcard)) {
            val state = info.state as StateImpl? ?: continue
            if (!state.isTouched) continue
            // Read before the flag changes, so the comparison below sees the status that was on
            // display.
            val oldDisplayStatus = state.displayStatus()
            state.isTouched = false
            formManager.eventsBus.emit(StateEvent.TouchedChange(false, info.path, info.schema))
            // E.g. a touched state showing Error emits DisplayChange(Valid), while one already
            // showing Valid emits nothing more.
            if (oldDisplayStatus != DisplayStatus.Valid) {
                formManager.eventsBus.emit(StateEvent.DisplayChange(DisplayStatus.Valid, info.path, info.schema))
            }
            // The state no longer displays its issues, so no ancestor counts it any more; the
            // follow-up update of the counters lowers them up to the root.
            val severity = state.dominantIssueSeverity()
            // The root has no parent whose count could include it.
            if (severity != null && info.path != AbsolutePath.ROOT) {
                // Records -1 at the parent for that severity, e.g. a dominant Warning lowers the
                // parent's Warning count by one.
                updateDescendantsDisplayingIssues(descendantsDisplayingIssuesToUpdate, info.path.parent(), severity, -1)
            }
        }
    }
}
