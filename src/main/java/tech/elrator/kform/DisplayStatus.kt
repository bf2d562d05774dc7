package tech.elrator.kform

/** What a value displays: no issue, a warning or an error (only touched values display issues). */
public enum class DisplayStatus {
    Valid,
    Warning,
    Error
}
