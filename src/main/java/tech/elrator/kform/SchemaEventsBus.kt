package tech.elrator.kform

/**
 * Receives the [ValueEvent]s that schemas emit while they write values.
 */
interface SchemaEventsBus {
    /** Emits [event], returning once it has been handled. */
    suspend fun emit(event: ValueEvent<*>)
}
