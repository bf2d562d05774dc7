package tech.elrator.kform

/** Whether a form manager validates by itself after changes or only when asked to. */
public enum class ValidationMode {
    /** Validates by itself after changes. */
    Auto,
    /** Validates only when asked to. */
    Manual
}
