package tech.elrator.kform

/**
 * Thrown when [validation] fails to run on the value at [path], with the exception it threw as
 * [cause].
 */
public class ValidationFailureException(
    public val path: AbsolutePath,
    public val validation: Validation<*>,
    cause: Throwable,
) : AtPathException(path, "Validation $validation failed.", cause)
