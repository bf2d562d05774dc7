package tech.elrator.kform

/**
 * A [state], which may be absent, with the [schema] of its value and its [path].
 */
data class StateInfo<T>(
    val state: State?,
    val schema: Schema<T>,
    val path: AbsolutePath,
)
