package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.ValueEvent

/**
 * State of the stateful validation [validationIndex] (stateful index [statefulValidationIndex]) of
 * the values at [validationPath], to update with [valueEvent] through observer [valueToObserveIndex].
 */
internal data class StatefulValidationToUpdate(
    val validationPath: AbsolutePath,
    val validation: StatefulValidation<Any?, Any?>,
    val validationIndex: Int,
    val statefulValidationIndex: Int,
    val valueToObserveIndex: Int,
    val valueEvent: ValueEvent<Any?>,
)
