package tech.elrator.kform.internal

import tech.elrator.kform.SchemaEventsBus
import tech.elrator.kform.ValueEvent

/**
 * Bus that drops every event, for writes on plain values that nobody observes.
 */
internal object SchemaEventsNoOpBus : SchemaEventsBus {
    override suspend fun emit(event: ValueEvent<*>) {}
}

/**
 * Bus that awaits [callback] for every event, so the handler runs while the write is still running.
 */
internal class SchemaEventsCallbackBus(
    private val callback: suspend (ValueEvent<*>) -> Unit
) : SchemaEventsBus {
    override suspend fun emit(event: ValueEvent<*>) = callback(event)
}
