package tech.elrator.kform

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * A validation that validates from a state, built by [initState] and kept up to date by its
 * [observers].
 */
public abstract class StatefulValidation<T, TState> : Validation<T>(), StatefulComputation<ValidationContext, TState> {
    /** Read-only outside; addObserver casts it back to the mutable list it is created as. */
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

    /** Registers the observer when the delegate is provided, during construction. */
    protected fun <TValue> observe(pathToObserve: Path, updateState: suspend TState.(ValueEvent<TValue>) -> TState): PropertyDelegateProvider<StatefulValidation<in T, TState>, ReadOnlyProperty<StatefulValidation<in T, TState>, Observer<TValue, TState>>> = PropertyDelegateProvider { validation, _ ->
        val observer = Observer(pathToObserve, updateState)
        validation.addObserver(observer)
        ReadOnlyProperty { _, _ -> observer }
    }

    protected fun <TValue> observe(pathToObserve: String, updateState: suspend TState.(ValueEvent<TValue>) -> TState): PropertyDelegateProvider<StatefulValidation<in T, TState>, ReadOnlyProperty<StatefulValidation<in T, TState>, Observer<TValue, TState>>> =
        observe(Path(pathToObserve), updateState)

    abstract override suspend fun ValidationContext.initState(): TState

    override suspend fun destroyState(state: TState) {}

    /** Validates the value against [state]. */
    public abstract fun ValidationContext.validateFromState(state: TState): Flow<ValidationIssue>

    /** Validates from a fresh state, destroyed once the issues are emitted. */
    override fun ValidationContext.validate(): Flow<ValidationIssue> = flow {
        val state = initState()
        try {
            emitAll(validateFromState(state))
        } finally {
            destroyState(state)
        }
    }
}
