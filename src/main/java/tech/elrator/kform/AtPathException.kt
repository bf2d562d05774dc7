package tech.elrator.kform

/** Exception concerning the value at [atPath]. */
open class AtPathException @JvmOverloads constructor(
    /** Path of the value concerned. */
    val atPath: AbsolutePath,
    message: String? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
