package tech.elrator.kform.schemas

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaEventsBus
import tech.elrator.kform.Validation
import tech.elrator.kform.ValueEvent

/**
 * Base of the schemas of values without children. Values are converted with [fromAny] and are
 * immutable, so cloning returns the value itself.
 */
abstract class AbstractSimpleSchema<T>(
    validations: Iterable<Validation<in T>> = emptyList(),
) : Schema<T> {
    override val validations: List<Validation<in T>> = validations.toList()

    /** Converts [value] to a value of this schema; by default an unchecked cast. */
    @Suppress("UNCHECKED_CAST")
    open suspend fun fromAny(value: Any?): T = value as T

    override suspend fun clone(value: T): T = value

    override suspend fun init(
        path: AbsolutePath,
        fromValue: Any?,
        eventsBus: SchemaEventsBus,
        setValue: suspend (value: T) -> Unit,
    ) {
        val newValue = fromAny(fromValue)
        setValue(newValue)
        eventsBus.emit(ValueEvent.Init(newValue, path, this))
    }

    override suspend fun change(
        path: AbsolutePath,
        value: T,
        intoValue: Any?,
        eventsBus: SchemaEventsBus,
        setValue: suspend (value: T) -> Unit,
    ) {
        val newValue = fromAny(intoValue)
        setValue(newValue)
        // Setting an equal value changes nothing observable, so no event is emitted.
        if (newValue != value) eventsBus.emit(ValueEvent.Change(value, newValue, path, this))
    }

    override suspend fun destroy(
        path: AbsolutePath,
        value: T,
        eventsBus: SchemaEventsBus,
        removeValue: suspend (value: T) -> Unit,
    ) {
        removeValue(value)
        eventsBus.emit(ValueEvent.Destroy(value, path, this))
    }
}
