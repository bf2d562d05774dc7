/*
 * Tears down a stateful computed value's state: it waits for the deferred state to resolve, logs
 * the step at trace level, then passes that state to destroyState.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.CompletableDeferred
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.StatefulComputedValue

// Failures while awaiting or destroying the state are ignored.
internal suspend fun destroyComputedValueState(
    deferredState: CompletableDeferred<Any?>,
    computedValue: StatefulComputedValue<Any?, Any?>,
    path: AbsolutePath,
) {
    // If await throws, the function returns early, so destroyState is never called without a
    // resolved state.
    val computedValueState = runCatching {
        deferredState.await()
    }.getOrElse { return }

    runCatching {
        FormManager.logger.trace { "At '$path': Destroying computed value '$computedValue' state: $computedValueState" }
        computedValue.destroyState(computedValueState)
    }
}
