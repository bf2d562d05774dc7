package tech.elrator.kform.schemas

import tech.elrator.kform.ComputedValue
import tech.elrator.kform.Schema

/**
 * A [Schema] whose value is computed by [computedValue] instead of being set by the user.
 */
interface ComputedSchema<T> : Schema<T> {
    /** Computes the value of this schema. */
    val computedValue: ComputedValue<T>
}
