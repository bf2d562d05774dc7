package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationIssueSeverity
import tech.elrator.kform.datatypes.File
import tech.elrator.kform.datatypes.Table

/**
 * Number of elements of a collection or table, or bytes of a file.
 */
private fun sizeOf(value: Any?): Int = when (value) {
    is Collection<*> -> value.size
    is Table<*> -> value.size
    is File -> value.size
    else -> error("Cannot get the size of '$value'.")
}

/**
 * Reports an issue when the value (a collection, table or file) has fewer than [minSize] elements.
 */
public open class MinSize<T> @JvmOverloads constructor(
    public val minSize: Int,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && sizeOf(value) < minSize, code, severity, "size" to sizeOf(value), "minSize" to minSize)

    override fun toString(): String = "MinSize($minSize)"

    public companion object {
        public const val DEFAULT_CODE: String = "tooFewElements"
    }
}

/**
 * Reports an issue when the value (a collection, table or file) has more than [maxSize] elements.
 */
public open class MaxSize<T> @JvmOverloads constructor(
    public val maxSize: Int,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && sizeOf(value) > maxSize, code, severity, "size" to sizeOf(value), "maxSize" to maxSize)

    override fun toString(): String = "MaxSize($maxSize)"

    public companion object {
        public const val DEFAULT_CODE: String = "tooManyElements"
    }
}

/**
 * Reports an issue when the value (a collection, table or file) does not have exactly
 * [requiredSize] elements.
 */
public open class Size<T> @JvmOverloads constructor(
    public val requiredSize: Int,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && sizeOf(value) != requiredSize, code, severity, "size" to sizeOf(value), "requiredSize" to requiredSize)

    override fun toString(): String = "Size($requiredSize)"

    public companion object {
        public const val DEFAULT_CODE: String = "sizeMismatch"
    }
}
