/*
 * Waits for a validation's deferred state, then casts the validation to StatefulValidation and
 * passes the resolved state to its destroyState, logging the step at trace level.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.CompletableDeferred
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.Validation

// Failures while awaiting or destroying the state are ignored.
internal suspend fun destroyValidationState(
    deferredState: CompletableDeferred<Any?>,
    validation: Validation<*>,
    path: AbsolutePath,
) {
    val validationState = runCatching {
        deferredState.await()
    }.getOrElse { return }

    runCatching {
        FormManager.logger.trace { "At '$path': Destroying validation '$validation' state: $validationState" }
        // A validation that is not a StatefulValidation fails this cast, and runCatching absorbs
        // it like any other failure.
        @Suppress("UNCHECKED_CAST")
        (validation as StatefulValidation<*, Any?>).destroyState(validationState)
    }
}
