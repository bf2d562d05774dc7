package tech.elrator.kform

/** Status of the automatic validation of a form manager. */
public enum class AutoValidationStatus {
    /** Automatic validation is off (manual mode). */
    Inactive,
    /** Automatic validation is on and waiting for changes. */
    ActiveIdle,
    /** Automatic validation is on and validating. */
    ActiveRunning
}
