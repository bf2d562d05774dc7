package tech.elrator.kform

/**
 * Event about the state (touched, dirty, validation or display status) of the value at [path].
 * Sealed, so a `when` over its kinds can be exhaustive.
 */
public sealed class StateEvent<T>(
    private val basePath: AbsolutePath,
    private val baseSchema: Schema<T>
) : FormManagerEvent<T> {
    // Each subclass overrides path and schema with its own properties and passes the same values here.
    override val path: AbsolutePath get() = basePath
    override val schema: Schema<T> get() = baseSchema

    /** The value became touched or untouched. */
    public data class TouchedChange<T>(
        val touched: Boolean,
        override val path: AbsolutePath,
        override val schema: Schema<T>
    ) : StateEvent<T>(path, schema) {
        override fun toString(): String = "TouchedChange(path=$path, touched=$touched)"
    }

    /** The display status of the value changed. */
    public data class DisplayChange<T>(
        val displayStatus: DisplayStatus,
        override val path: AbsolutePath,
        override val schema: Schema<T>
    ) : StateEvent<T>(path, schema) {
        override fun toString(): String = "DisplayChange(path=$path, displayStatus=$displayStatus)"
    }

    /** The value became dirty or pristine. */
    public data class DirtyChange<T>(
        val dirty: Boolean,
        override val path: AbsolutePath,
        override val schema: Schema<T>
    ) : StateEvent<T>(path, schema) {
        override fun toString(): String = "DirtyChange(path=$path, dirty=$dirty)"
    }

    /** The validation status or the issues of the value changed. */
    public data class ValidationChange<T>(
        val status: ValidationStatus,
        val issues: List<LocatedValidationIssue>,
        override val path: AbsolutePath,
        override val schema: Schema<T>
    ) : StateEvent<T>(path, schema) {
        override fun toString(): String = "ValidationChange(path=$path, status=$status, issues=$issues)"
    }
}
