package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.StatefulComputedValue
import tech.elrator.kform.ValueEvent

/**
 * State of the stateful computed value at [computedValuePath] to update with [valueEvent] through
 * observer [valueToObserveIndex].
 */
internal data class StatefulComputedValueToUpdate(
    val computedValuePath: AbsolutePath,
    val statefulComputedValue: StatefulComputedValue<Any?, Any?>,
    val valueToObserveIndex: Int,
    val valueEvent: ValueEvent<Any?>,
)
