package tech.elrator.kform

/**
 * Observes the values at [toObserve] (relative to the observing computation's path) and updates a
 * state of type [TState] on each of their events.
 */
public class Observer<TValue, TState>(
    public val toObserve: Path,
    updateState: suspend TState.(ValueEvent<TValue>) -> TState,
) {
    private val update = updateState

    /** Returns [state] updated with [event], an event of the observed values. */
    @Suppress("UNCHECKED_CAST")
    public suspend fun updateState(state: TState, event: ValueEvent<*>): TState =
        state.update(event as ValueEvent<TValue>)
}
