package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.internal.ActionAccess

/**
 * Adds external [issues] to the values at their paths (an issue whose value does not exist is
 * skipped); they stay until removed or until a value or external context they depend on changes.
 */
internal class AddExternalIssuesAction(
    formManager: FormManager,
    private val issues: Iterable<LocatedValidationIssue>,
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = validationStateAccesses

    override val accessedPaths: Set<AbsolutePath> = issues.map { it.path }.toSet()

    override fun toString() = "AddExternalIssues(${issues.joinToString()})"

    override suspend fun runValueState() {
        val added = mutableListOf<LocatedValidationIssue>()
        for (issue in issues) {
            for (info in stateInfo(issue.path)) {
                changeValidationState(info) { state ->
                    state.addExternalIssue(issue)
                    added += issue
                    true
                }
            }
        }
        formManager.externalIssuesDependencies.addDependenciesOfExternalIssues(added)
    }
}
