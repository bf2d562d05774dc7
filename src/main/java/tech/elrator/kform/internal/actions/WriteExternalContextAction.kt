/*
 * Base class for actions that write a named external context, declaring write access to external
 * context and no accessed paths. After writing, a subclass calls updateDependents. It schedules
 * separate follow-up actions: one that invalidates validations depending on the context, one that
 * removes external issues depending on it, and one that recomputes computed values depending on
 * it.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.AccessExternalContext
import tech.elrator.kform.internal.ActionAccessType

internal abstract class WriteExternalContextAction<T>(formManager: FormManager) : FormManagerAction<T>(formManager) {
    override val accesses: List<AccessExternalContext> = listOf(
        AccessExternalContext(ActionAccessType.Write)
    )
    abstract val externalContextName: String

    protected suspend fun updateDependents() {
        // Dependencies are collected into a set, so a single InvalidateValidationsAction covers
        // them all.
        val toInvalidate = mutableSetOf<ValidationToInvalidate>()
        formManager.externalContextValidationDependencies[externalContextName].orEmpty().forEach {
            (path, validation, validationIndex) ->
            toInvalidate.add(
                ValidationToInvalidate(
                    validationPath = path,
                    validation = validation,
                    validationIndex = validationIndex
                )
            )
        }

        if (toInvalidate.isNotEmpty()) {
            val action = InvalidateValidationsAction(formManager = formManager, validations = toInvalidate)

            formManager.scheduleAction(action)
        }


        // The dependencies are removed from the tracker as they are fetched, so a later write of
        // the same context will not find them again.
        val dependingExternalIssues =
            formManager.externalIssuesDependencies.getAndRemoveExternalIssuesDependentOnExternalContext(
                externalContext = externalContextName
            )
        if (dependingExternalIssues.isNotEmpty()) {
            val action = RemoveDependingExternalIssuesAction(formManager = formManager, dependingExternalIssues = dependingExternalIssues)

            formManager.scheduleAction(action)
        }

        val dependingComputedValues =
            formManager.externalContextComputedValueDependencies[externalContextName].orEmpty()
        // This early return skips only the recomputation step, because the invalidation and
        // removal actions above are already scheduled.
        if (dependingComputedValues.isEmpty()) {
            return
        }

        val paths = dependingComputedValues.map { it.path }

        val action = ComputeValuesAction(formManager = formManager, paths = paths)

        formManager.scheduleAction(action = action)
    }


    /**
     * The access list above covers the external context itself, so no form paths are declared.
     */
    override val accessedPaths: List<AbsolutePath> = listOf()
}
