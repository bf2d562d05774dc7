package tech.elrator.kform

/**
 * A [Computation] that keeps a state, built by [initState] and then kept up to date by its
 * [observers] as the values they observe change.
 */
public interface StatefulComputation<in TContext, TState> : Computation {
    /** Observers of the values the state follows. */
    public val observers: List<Observer<*, TState>>

    /** Builds the initial state. */
    public suspend fun TContext.initState(): TState

    /** Releases a state that is no longer used. */
    public suspend fun destroyState(state: TState)
}
