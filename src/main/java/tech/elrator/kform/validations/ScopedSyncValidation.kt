package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue

/**
 * A synchronous [Validation] that is limited by a [ValidationScopes] which
 * is defined by an external context value.
 *
 * Subclasses should override [scopedValidate] to perform the validation logic and
 * emit [ValidationIssue]s if the scope is allowed.
 */
abstract class ScopedSyncValidation<T, TScope>(
    scopeExternalContextName: String = DEFAULT_SCOPE_EXTERNAL_CONTEXT_NAME
) : ScopedJvmValidation<T, TScope>(scopeExternalContextName) {

    /**
     * Add [ValidationIssue]s to the given list for a [ValidationContext]
     */
    public abstract fun scopedValidate(context: ValidationContext, issues: MutableList<ValidationIssue>)

    /**
     * All issues are collected into the list before the flow emits any.
     */
    final override fun ValidationContext.scopedValidate(): Flow<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()
        // This calls the two-argument member overload, not this extension, so it does not recurse.
        scopedValidate(this, issues)
        return issues.asFlow()
    }
}
