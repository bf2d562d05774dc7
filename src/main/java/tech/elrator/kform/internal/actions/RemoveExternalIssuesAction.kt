/*
 * Removes external issues from every value matching a path, optionally only those with one code,
 * and drops their recorded dependencies in the same step.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.ActionAccess

/** Removes the external issues of the values at [path] with [code] (all of them when null). */
internal class RemoveExternalIssuesAction(
    formManager: FormManager,
    private val path: AbsolutePath,
    private val code: String?,
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = validationStateAccesses

    override val accessedPaths: List<AbsolutePath> = listOf(path)

    override fun toString() = "RemoveExternalIssues($path, $code)"

    override suspend fun runValueState() {
        for (info in stateInfo(path)) {
            // Returning whether anything was removed makes changeValidationState emit the new
            // validation state and update the display counters only when issues actually went
            // away.
            changeValidationState(info) { state ->
                val removed = state.removeExternalIssues(code)
                formManager.externalIssuesDependencies.removeDependenciesOfExternalIssues(removed)
                removed.isNotEmpty()
            }
        }
    }
}
