package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue

/**
 * A stateful validation that runs only if the attached scope matches.
 *
 * While executing, this validation passes down the state of the decorated validation.
 */
abstract class ScopedStatefulValidation<T, TState, TScope>(
    scopeExternalContextName: String = ScopedValidation.DEFAULT_SCOPE_EXTERNAL_CONTEXT_NAME
) : StatefulValidation<T, TState>() {

    protected val ValidationContext.scope: TScope? by externalContextOrNull<TScope>(scopeExternalContextName)
    abstract val scopes: ValidationScopes<TScope>

    final override fun ValidationContext.validateFromState(
        state: TState
    ): Flow<ValidationIssue> = flow {
        // The check runs inside the flow body. The scope is read when the flow is collected, not
        // when this method is called.
        if (scopes.allows(scope)) {
            emitAll(scopedValidateFromState(state))
        }
    }

    final override fun ValidationContext.validate(): Flow<ValidationIssue> = flow {
        if (scopes.allows(scope)) {
            // Only reached after the scope check passes, so a disallowed scope never calls
            // initState.
            emitAll(scopedValidate())
        }
    }

    /**
     * This is the equivalent to [validateFromState] but is only called if the scope is allowed.
     */
    abstract fun ValidationContext.scopedValidateFromState(
        state: TState
    ): Flow<ValidationIssue>


    /**
     * This is the equivalent to [validate] but is only called if the scope is allowed.
     */
    open fun ValidationContext.scopedValidate(): Flow<ValidationIssue> = flow {
        // Each call builds a fresh state, so no state is shared between runs, and destroys it.
        val state = initState()
        try {
            emitAll(scopedValidateFromState(state))
        } finally {
            destroyState(state)
        }
    }
}
