package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.internal.ActionAccess

/**
 * Removes the external issues [dependingExternalIssues] whose dependencies changed; an issue or
 * value already gone is skipped.
 */
internal class RemoveDependingExternalIssuesAction(
    formManager: FormManager,
    private val dependingExternalIssues: Iterable<LocatedValidationIssue>,
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = validationStateAccesses

    override val accessedPaths: Set<AbsolutePath> = dependingExternalIssues.map { it.path }.toSet()

    override fun toString() = "RemoveDependingExternalIssues(${dependingExternalIssues.joinToString()})"

    override suspend fun runValueState() {
        // A form without a value has nothing that depends on an external context.
        if (formManager.formState == null) return
        for (issue in dependingExternalIssues) {
            for (info in stateInfo(issue.path)) changeValidationState(info) { it.removeExternalIssue(issue) }
        }
    }
}
