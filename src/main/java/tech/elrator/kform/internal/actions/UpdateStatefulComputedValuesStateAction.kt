/*
 * Advances the state of stateful computed values in response to value events they observe. For
 * each matching state, the deferred computed-value state is swapped for a fresh
 * CompletableDeferred. A coroutine then awaits the previous deferred, asks the chosen observer for
 * the next state and completes the new deferred with it. Each update waits on the deferred it
 * replaced, so updates to one state run in the order they were issued.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.FormManager.Companion.logger
import tech.elrator.kform.StatefulComputedValue
import tech.elrator.kform.ValueEvent
import tech.elrator.kform.internal.AccessStatefulComputedValueDeferredState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

internal class UpdateStatefulComputedValuesStateAction(
    formManager: FormManager,
    private val toUpdate: Set<StatefulComputedValueToUpdate>,
) : ValueStateAction<Unit>(formManager) {
    /**
     * Reads the value state tree to find states and writes their deferred computed-value state,
     * which runValueState swaps synchronously.
     */
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessStatefulComputedValueDeferredState(ActionAccessType.Write)
    )

    /**
     * Entries that share a computed-value path collapse to a single path here.
     */
    override val accessedPaths: HashSet<AbsolutePath> = toUpdate.map { it.computedValuePath }.toHashSet()

    override fun toString(): String {
        return "UpdateStatefulComputedValuesState(${toUpdate.joinToString { "${it.statefulComputedValue}@${it.computedValuePath} ← ${it.valueEvent}" }})"
    }

    override suspend fun runValueState() {
        for (computedValueToUpdate in toUpdate) {
            // Each state that stateInfo finds for the path is updated independently with the same
            // observer index and event.
            for (info in stateInfo(computedValueToUpdate.computedValuePath)) {
                updateStatefulComputedValueState(
                    info.state as StateImpl?,
                    info.path,
                    computedValueToUpdate.statefulComputedValue,
                    computedValueToUpdate.valueToObserveIndex,
                    computedValueToUpdate.valueEvent
                )
            }
        }
    }

    private fun updateStatefulComputedValueState(
        state: StateImpl?,
        path: AbsolutePath,
        computedValue: StatefulComputedValue<Any?, Any?>,
        observerIndex: Int,
        event: ValueEvent<Any?>
    ) {
        // States without a deferred computed-value state are skipped, so nothing is swapped or
        // launched for them.
        if (state == null) {
            return
        }

        val oldDeferredComputedValueState = state.statefulComputedValueDeferredState ?: return
        // Created as a child of the form manager's supervisor job.
        val newDeferredComputedValueState = CompletableDeferred<Any?>(formManager.supervisorJob)
        // Swapped before the coroutine starts, so the next update issued for this state awaits
        // this deferred instead of the old one.
        state.statefulComputedValueDeferredState = newDeferredComputedValueState
        // Once the new state settles, the previous deferred state is no longer needed
        newDeferredComputedValueState.invokeOnCompletion {
            oldDeferredComputedValueState.cancel()
        }
        formManager.scope.launch(CoroutineName("Update stateful computed value state")) {
            logger.trace { "At '$path': Handling computed value '$computedValue' event: $event" }
            val oldComputedValueState = try {
                oldDeferredComputedValueState.await()
            } catch (e: Throwable) {
                // A failed or cancelled predecessor fails this link too, and the observer is never
                // called.
                newDeferredComputedValueState.completeExceptionally(e)
                return@launch
            }
            // Set when the update returned the old state itself, which then must not be destroyed.
            var oldStateKept = false
            try {
                val newComputedValueState = computedValue.observers[observerIndex]
                    .updateState(oldComputedValueState, event)
                oldStateKept = newComputedValueState === oldComputedValueState
                // complete returns false when the deferred was already completed, for example by
                // cancellation, and the freshly produced state is then destroyed instead of
                // published.
                if (newDeferredComputedValueState.complete(newComputedValueState)) {
                    // Values are recomputed only when the state changed; a state updated in place
                    // may have changed even though it equals the old one.
                    if (newComputedValueState === oldComputedValueState || oldComputedValueState != newComputedValueState) {
                        formManager.scheduleAction(ComputeValuesAction(formManager, listOf(path)))
                    }
                    logger.debug { "At '$path': Updated computed value '$computedValue' state: $oldComputedValueState -> $newComputedValueState" }
                } else {
                    logger.trace { "At '$path': Destroying computed value '$computedValue' new state: $newComputedValueState" }
                    computedValue.destroyState(newComputedValueState)
                }
            } catch (ex: Throwable) {
                logger.debug { "At '$path': Failed to update computed value '$computedValue' state ($ex)" }
                newDeferredComputedValueState.completeExceptionally(ex)
            }
            // Runs after both success and failure. It is skipped only when the observer returned
            // the old instance, which now lives on in the new deferred.
            if (!oldStateKept) destroyComputedValueState(oldDeferredComputedValueState, computedValue, path)
        }
    }
}
