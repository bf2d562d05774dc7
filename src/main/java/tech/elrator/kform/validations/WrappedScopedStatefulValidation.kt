package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import tech.elrator.kform.DependencyInfo
import tech.elrator.kform.Observer
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue

/**
 * Runs the [decorated] stateful validation only in the allowed [scopes] (see
 * [ScopedValidation.create]); the state is the decorated validation's.
 */
internal class WrappedScopedStatefulValidation<T, TState, TScope>(
    private val decorated: StatefulValidation<Any?, TState>,
    override val scopes: ValidationScopes<TScope>,
    scopeExternalContextName: String,
) : ScopedStatefulValidation<T, TState, TScope>(scopeExternalContextName) {
    init {
        // Copied next to the scope's own external context, which the superclass already added.
        (dependencies as MutableMap<String, DependencyInfo>).putAll(decorated.dependencies)
        (externalContextDependencies as MutableSet<String>).addAll(decorated.externalContextDependencies)
        (observers as MutableList<Observer<*, TState>>).addAll(decorated.observers)
    }

    override val dependsOnDescendants: Boolean
        get() = decorated.dependsOnDescendants

    override suspend fun ValidationContext.initState(): TState = with(decorated) { initState() }

    override suspend fun destroyState(state: TState) = decorated.destroyState(state)

    override fun ValidationContext.scopedValidateFromState(state: TState): Flow<ValidationIssue> =
        with(decorated) { validateFromState(state) }

    override fun toString(): String = "Scoped($decorated)"
}
