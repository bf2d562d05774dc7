package tech.elrator.kform

/**
 * Severity of a validation issue: an error makes a value invalid, a warning does not.
 */
public enum class ValidationIssueSeverity {
    Error,
    Warning,
}
