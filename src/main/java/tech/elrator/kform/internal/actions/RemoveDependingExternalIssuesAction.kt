package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

/**
 * Removes the external issues [dependOn] whose dependencies changed; an issue or value already gone
 * is skipped.
 */
internal class RemoveDependingExternalIssuesAction(
    formManager: FormManager,
    private val dependOn: Iterable<LocatedValidationIssue>,
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessValidationState(ActionAccessType.Write),
        AccessIsTouched(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Read),
    )

    override val accessedPaths: Set<AbsolutePath> = dependOn.map { it.path }.toSet()

    override fun toString() = "RemoveDependingExternalIssues(${dependOn.joinToString()})"

    override suspend fun runValueState() {
        // An external context may change before the form is initialized.
        if (formManager.formState == null) return
        for (issue in dependOn) {
            for (info in stateInfo(issue.path)) {
                val state = info.state as StateImpl? ?: continue
                val oldLocalStatus = state.localDisplayStatus()
                val oldStatus = state.displayStatus()
                if (!state.removeExternalIssue(issue)) continue
                ValidateAction.updateValidationState(
                    formManager = formManager,
                    schema = info.schema,
                    path = info.path,
                    state = state,
                    oldLocalStatus = oldLocalStatus,
                    oldStatus = oldStatus,
                    descendantsDisplayingIssuesToUpdate = descendantsDisplayingIssuesToUpdate,
                    validationStatusChanged = true,
                )
            }
        }
    }
}
