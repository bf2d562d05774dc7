package tech.elrator.kform

/** Status of the validation of a value in a form manager. */
public enum class ValidationStatus {
    /** Not validated since the value was set or its validations were invalidated. */
    Unvalidated,
    /** Being validated. */
    Validating,
    /** Validated; the issues are cached. */
    Validated,
    /** Validated, but some validation threw an exception. */
    ValidatedExceptionally
}
