package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.Validation

/** Validation [validationIndex] of the values at [validationPath] (possibly a pattern) to invalidate. */
internal data class ValidationToInvalidate(
    val validationPath: AbsolutePath,
    val validation: Validation<*>,
    val validationIndex: Int,
)
