package tech.elrator.kform

import kotlin.reflect.KType

/**
 * Describes a value of type [T]: its type information, validations and initial value, and how
 * values of it are cloned, initialised, changed and destroyed.
 *
 * The write methods call their `setValue`/`removeValue` callback before emitting the matching
 * [ValueEvent] through the given [SchemaEventsBus], so listeners can already read the new value.
 */
interface Schema<T> {
    /** Information about the type of the values of this schema. */
    val typeInfo: TypeInfo

    /** Validations to run on values of this schema. */
    val validations: List<Validation<in T>>

    /** Value used when none is given, and when a value is reset. */
    val initialValue: T

    /** Whether several sets on children of a value of this schema may run concurrently. */
    val supportsConcurrentSets: Boolean get() = false

    /** Whether values of this schema can be assigned to a variable of type [type]. */
    fun assignableTo(type: KType): Boolean

    /** Returns a copy of [value]. */
    suspend fun clone(value: T): T

    /** Builds a new value at [path] from [fromValue] and passes it to [setValue]. */
    suspend fun init(
        path: AbsolutePath,
        fromValue: Any?,
        eventsBus: SchemaEventsBus,
        setValue: suspend (value: T) -> Unit,
    )

    /** Changes [value] at [path] into [intoValue], passing the result to [setValue]. */
    suspend fun change(
        path: AbsolutePath,
        value: T,
        intoValue: Any?,
        eventsBus: SchemaEventsBus,
        setValue: suspend (value: T) -> Unit,
    )

    /** Destroys [value] at [path], removing it through [removeValue], and then its children. */
    suspend fun destroy(
        path: AbsolutePath,
        value: T,
        eventsBus: SchemaEventsBus,
        removeValue: suspend (value: T) -> Unit,
    )
}
