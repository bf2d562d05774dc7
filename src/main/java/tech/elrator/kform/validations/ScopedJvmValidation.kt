package tech.elrator.kform.validations

/**
 * Base class for scoped validations written in Java, such as [ScopedSyncValidation].
 */
public abstract class ScopedJvmValidation<T, TScope>(
    scopeExternalContextName: String = DEFAULT_SCOPE_EXTERNAL_CONTEXT_NAME
) : ScopedValidation<T, TScope>(scopeExternalContextName)
