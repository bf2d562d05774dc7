package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import tech.elrator.kform.DependencyInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue

/**
 * Runs the [decorated] validation only in the allowed [scopes] (see [ScopedValidation.create]).
 */
internal class WrappedScopedValidation<T, TScope>(
    private val decorated: Validation<Any?>,
    override val scopes: ValidationScopes<TScope>,
    scopeExternalContextName: String,
) : ScopedValidation<T, TScope>(scopeExternalContextName) {
    init {
        // Copied next to the scope's own external context, which the superclass already added.
        (dependencies as MutableMap<String, DependencyInfo>).putAll(decorated.dependencies)
        (externalContextDependencies as MutableSet<String>).addAll(decorated.externalContextDependencies)
    }

    override val dependsOnDescendants: Boolean
        get() = decorated.dependsOnDescendants

    override fun ValidationContext.scopedValidate(): Flow<ValidationIssue> = with(decorated) { validate() }

    override fun toString(): String = "Scoped($decorated)"
}
