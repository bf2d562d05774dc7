package tech.elrator.kform.internal.actions

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.FormManager.Companion.logger
import tech.elrator.kform.StateInfo
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessStatefulValidationDeferredState
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

/**
 * Updates the states of stateful validations with the events of the values they observe, and
 * invalidates those validations. States not created yet are left alone.
 */
internal class UpdateStatefulValidationsStateAction(
    formManager: FormManager,
    private val toUpdate: Set<StatefulValidationToUpdate>,
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessStatefulValidationDeferredState(ActionAccessType.Write),
        AccessValidationState(ActionAccessType.Write),
        AccessIsTouched(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Read),
    )

    override val accessedPaths: Set<AbsolutePath> = toUpdate.map { it.validationPath }.toSet()

    override fun toString(): String =
        "UpdateStatefulValidationsState(${toUpdate.joinToString { "${it.validation}@${it.validationPath} ← ${it.valueEvent}" }})"

    override suspend fun runValueState() {
        for (validationToUpdate in toUpdate) {
            for (info in stateInfo(validationToUpdate.validationPath)) {
                if (updateStatefulValidationState(info, validationToUpdate)) {
                    // Invalidated now rather than once the state is updated, so a validation
                    // scheduled after the write that caused this update runs on the new state.
                    invalidateValidation(info, validationToUpdate.validationIndex)
                }
            }
        }
    }

    /** Starts updating the state; false if it was not created yet. */
    private fun updateStatefulValidationState(info: StateInfo<*>, validationToUpdate: StatefulValidationToUpdate): Boolean {
        val (_, validation, _, statefulValidationIndex, observerIndex, event) = validationToUpdate
        val path = info.path
        val state = info.state as StateImpl? ?: return false
        val oldDeferredState = state.getStatefulValidationDeferredState(statefulValidationIndex) ?: return false
        // Installed before the update runs, so the next update of this state, and a validation,
        // await this one.
        val newDeferredState = CompletableDeferred<Any?>(formManager.supervisorJob)
        state.setStatefulValidationDeferredState(statefulValidationIndex, newDeferredState)
        formManager.scope.launch(CoroutineName("Update stateful validation state")) {
            val oldState = try {
                oldDeferredState.await()
            } catch (e: Throwable) {
                newDeferredState.completeExceptionally(e)
                return@launch
            }
            try {
                val newState = validation.observers[observerIndex].updateState(oldState, event)
                newDeferredState.complete(newState)
                logger.trace { "At '$path': Updated validation '$validation' state: $oldState -> $newState" }
                // The old state lives on if the update returned it.
                if (newState === oldState) return@launch
            } catch (e: Throwable) {
                logger.debug { "At '$path': Failed to update validation '$validation' state ($e)" }
                newDeferredState.completeExceptionally(e)
            }
            destroyValidationState(oldDeferredState, validation, path)
        }
        return true
    }
}
