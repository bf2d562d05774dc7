package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue

/**
 * A [Validation] that is limited by a [ValidationScopes] which
 * is defined by an external context value.
 *
 * This is a simple base class to implement scoped validation.
 *
 * Subclasses should override [scopedValidate] to perform the validation logic and emit
 * [ValidationIssue]s if the scope is allowed.
 */
abstract class ScopedValidation<T, TScope>(
    scopeExternalContextName: String = DEFAULT_SCOPE_EXTERNAL_CONTEXT_NAME
) : Validation<T>() {

    /**
     * Reads the external context value under the name passed to the constructor, which is "scope"
     * by default.
     */
    protected val ValidationContext.scope: TScope? by externalContextOrNull<TScope>(scopeExternalContextName)
    abstract val scopes: ValidationScopes<TScope>

    /**
     * This is final so subclasses cannot bypass the scope check. When the scope is not allowed,
     * the flow completes without emitting.
     */
    final override fun ValidationContext.validate(): Flow<ValidationIssue> = flow {
        if (scopes.allows(scope)) {
            emitAll(scopedValidate())
        }
    }


    /**
     * This is the equivalent to [validate], but is only called if the scope is allowed
     */
    abstract fun ValidationContext.scopedValidate(): Flow<ValidationIssue>

    companion object {
        const val DEFAULT_SCOPE_EXTERNAL_CONTEXT_NAME = "scope"

        /**
         * Create a [ScopedValidation] from a [Validation] that adds scoping behavior to
         * the provided validation.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        @JvmOverloads
        @JvmName("create")
        fun <T, TScope> create(
            validation: Validation<in T>,
            scopes: ValidationScopes<TScope>,
            scopeExternalContextName: String = DEFAULT_SCOPE_EXTERNAL_CONTEXT_NAME
        ): ScopedValidation<T, TScope> {
            // The unchecked cast lets one wrapper type serve any T. The decorated validation
            // accepts T or a supertype, so values of T still fit it.
            return WrappedScopedValidation(
                decorated = validation as Validation<Any?>,
                scopes = scopes,
                scopeExternalContextName = scopeExternalContextName
            )
        }

        /**
         * Create a [ScopedStatefulValidation] from a [StatefulValidation] that adds scoping behavior to
         * the provided stateful validation.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        @JvmOverloads
        @JvmName("create")
        fun <T, TState, TScope> create(
            validation: StatefulValidation<in T, TState>,
            scopes: ValidationScopes<TScope>,
            scopeExternalContextName: String = DEFAULT_SCOPE_EXTERNAL_CONTEXT_NAME
        ): ScopedStatefulValidation<T, TState, TScope> {
            // This is the same cast as the plain overload, but only the input type is widened and
            // TState is kept as is.
            return WrappedScopedStatefulValidation(
                decorated = validation as StatefulValidation<Any?, TState>,
                scopes = scopes,
                scopeExternalContextName = scopeExternalContextName
            )
        }
    }
}
