/*
 * Propagates changes in the counts of descendants displaying errors and warnings up the
 * value-state tree. Each entry of toUpdate holds a path plus error and warning deltas, and
 * runValueState applies the entries in order. Each delta is added at its path and at every
 * ancestor, and a DisplayChange event is emitted wherever a state's display status changes.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.StateEvent
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.ParentStateImpl

internal class UpdateDescendantsDisplayingIssuesAction(
    formManager: FormManager,
    private val toUpdate: Iterable<DescendantsDisplayingIssuesToUpdate>
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessValidationState(ActionAccessType.Read),
        AccessIsTouched(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Write)
    )

    /**
     * Covers each path and all its ancestors, which are the states the upward walk touches; shared
     * ancestors collapse into one entry through toSet.
     */
    override val accessedPaths: Set<AbsolutePath> =
        toUpdate.flatMap { it.path.parentPaths() + it.path }.toSet()

    /**
     * Forces an explicit sign: 3 gives "+3" and -2 gives "-2".
     */
    private fun Int.signedNumber() = if (this < 0) this.toString() else "+$this"

    override fun toString(): String {
        // Zero deltas are omitted, so a path with errors +1 and warnings 0 prints as "<path> +1E".
        return "UpdateDescendantsDisplayingIssues(${toUpdate.joinToString() {"${it.path} ${
            if (it.displayingErrors == 0) ""
            else it.displayingErrors.signedNumber() + "E"
        }${
            if (it.displayingWarnings == 0) ""
            else it.displayingWarnings.signedNumber() + "W"
        }"}})"
    }

    override suspend fun runValueState() {
        toUpdate.forEach {
            updateDescendantsDisplayingIssues(it.path, it.displayingErrors, it.displayingWarnings)
        }
    }

    private suspend fun updateDescendantsDisplayingIssues(path: AbsolutePath, displayingErrors: Int, displayingWarnings: Int) {
        var currentPath = path
        // Applies the deltas to the state at the path and to every ancestor up to the root
        while (true) {
            // single() throws unless exactly one state matches, and the cast requires that state
            // to be a ParentStateImpl.
            val info = stateInfo(currentPath).single()
            val parentState = info.state as ParentStateImpl

            // The status is captured before the counters change so an event is sent only on an
            // actual change.
            val oldDisplayStatus = parentState.displayStatus()
            parentState.apply {
                descendantsDisplayingErrors += displayingErrors
                descendantsDisplayingWarnings += displayingWarnings
            }
            val newDisplayStatus = parentState.displayStatus()

            if (oldDisplayStatus != newDisplayStatus) {
                formManager.eventsBus.emit(
                    StateEvent.DisplayChange(
                        displayStatus = newDisplayStatus,
                        path = currentPath,
                        schema = info.schema
                    )
                )
            }

            // The root is updated before the walk stops, because this check runs after the update.
            if (currentPath == AbsolutePath.ROOT) {
                return
            } else {
                currentPath = currentPath.parent()
            }
        }
    }
}
