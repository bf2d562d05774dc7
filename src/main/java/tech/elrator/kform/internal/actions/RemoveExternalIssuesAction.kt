package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

/** Removes the external issues of the values at [path] with [code] (all of them when null). */
internal class RemoveExternalIssuesAction(
    formManager: FormManager,
    private val path: AbsolutePath,
    private val code: String?,
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessValidationState(ActionAccessType.Write),
        AccessIsTouched(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Read),
    )

    override val accessedPaths: List<AbsolutePath> = listOf(path)

    override fun toString() = "RemoveExternalIssues($path, $code)"

    override suspend fun runValueState() {
        for (info in stateInfo(path)) {
            val state = info.state as StateImpl? ?: continue
            val oldLocalStatus = state.localDisplayStatus()
            val oldStatus = state.displayStatus()
            val removed = state.removeExternalIssues(code)
            if (removed.isEmpty()) continue
            formManager.externalIssuesDependencies.removeDependenciesOfExternalIssues(removed)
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
