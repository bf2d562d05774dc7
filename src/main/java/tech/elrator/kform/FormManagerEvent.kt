package tech.elrator.kform

/** Event emitted by a form manager about the value or the state at [path]. */
public interface FormManagerEvent<T> {
    /** Path of the value the event is about. */
    public val path: AbsolutePath

    /** Schema of the value the event is about. */
    public val schema: Schema<T>
}
