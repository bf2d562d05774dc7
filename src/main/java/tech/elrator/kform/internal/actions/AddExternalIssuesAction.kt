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
 * Adds external [issues] to the values at their paths (an issue whose value does not exist is
 * skipped); they stay until removed or until a value or external context they depend on changes.
 */
internal class AddExternalIssuesAction(
    formManager: FormManager,
    private val issues: Iterable<LocatedValidationIssue>,
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessValidationState(ActionAccessType.Write),
        AccessIsTouched(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Read),
    )

    override val accessedPaths: Set<AbsolutePath> = issues.map { it.path }.toSet()

    override fun toString() = "AddExternalIssues(${issues.joinToString()})"

    override suspend fun runValueState() {
        val added = mutableListOf<LocatedValidationIssue>()
        for (issue in issues) {
            for (info in stateInfo(issue.path)) {
                val state = info.state as StateImpl? ?: continue
                val oldLocalStatus = state.localDisplayStatus()
                val oldStatus = state.displayStatus()
                state.addExternalIssue(issue)
                added += issue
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
        formManager.externalIssuesDependencies.addDependenciesOfExternalIssues(added)
    }
}
