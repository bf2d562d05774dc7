/*
 * Base for computed values that keep a private state of type TState. Subclasses register
 * observers, each tied to a path and turning a ValueEvent into a new state. Subclasses also supply
 * initState and computeFromState. A plain compute call builds a state, computes from it and
 * destroys it within that one call.
 */
package tech.elrator.kform

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty

abstract class StatefulComputedValue<T, TState>() : ComputedValue<T>(), StatefulComputation<ComputedValueContext, TState> {
    /**
     * Typed as List but backed by a mutable list, which the addObserver overloads cast back to
     * append to, so observers keep their registration order.
     */
    override val observers: List<Observer<*, TState>> = mutableListOf()

    protected fun <TValue> addObserver(observer: Observer<TValue, TState>) {
        (observers as MutableList<Observer<*, TState>>).add(observer)
    }

    protected fun <TValue> addObserver(pathToObserve: Path, updateState: suspend TState.(ValueEvent<TValue>) -> TState) {
        addObserver(Observer(pathToObserve, updateState))
    }

    protected fun <TValue> addObserver(pathToObserve: String, updateState: suspend TState.(ValueEvent<TValue>) -> TState) {
        addObserver(Path(pathToObserve), updateState)
    }

    /**
     * The provider runs when a subclass declares a delegated property, so the observer is
     * registered during construction; the returned property then always yields that same observer
     * instance.
     */
    protected fun <TValue> observe(pathToObserve: Path, updateState: suspend TState.(ValueEvent<TValue>) -> TState): PropertyDelegateProvider<StatefulComputedValue<out T, TState>, ReadOnlyProperty<StatefulComputedValue<out T, TState>, Observer<TValue, TState>>> = PropertyDelegateProvider { computedValue, _ ->
        val observer = Observer(pathToObserve, updateState)
        computedValue.addObserver(observer)
        ReadOnlyProperty { _, _ ->
            observer
        }
    }

    protected fun <TValue> observe(pathToObserve: String, updateState: suspend TState.(ValueEvent<TValue>) -> TState): PropertyDelegateProvider<StatefulComputedValue<out T, TState>, ReadOnlyProperty<StatefulComputedValue<out T, TState>, Observer<TValue, TState>>> =
        observe(Path(pathToObserve), updateState)

    abstract override suspend fun ComputedValueContext.initState(): TState

    /**
     * Default does nothing; override it to release whatever initState set up.
     */
    override suspend fun destroyState(state: TState) {}

    abstract suspend fun ComputedValueContext.computeFromState(state: TState): T

    /**
     * Each call builds a fresh state with initState rather than reusing one, computes from it and
     * destroys it.
     */
    override suspend fun ComputedValueContext.compute(): T {
        val state = initState()
        // The finally block runs destroyState even when computeFromState throws; if initState
        // throws, no state exists and nothing is destroyed.
        try {
            return computeFromState(state)
        } finally {
            destroyState(state)
        }
    }
}
