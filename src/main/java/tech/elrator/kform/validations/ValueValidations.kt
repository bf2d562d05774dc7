package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationIssueSeverity
import tech.elrator.kform.datatypes.File

/**
 * Whether [this] counts as no value: `null`, an empty string or the placeholder of an unset file.
 * [Required] flags such values; the other built-in validations leave them alone.
 */
internal fun Any?.isEmptyValue(): Boolean = this == null || (this is CharSequence && isEmpty()) || this == File.EMPTY_PLACEHOLDER_FILE

/**
 * One issue with [code], [severity] and [data] (values as strings) if [failed], else no issue.
 */
internal fun issueIf(
    failed: Boolean,
    code: String,
    severity: ValidationIssueSeverity,
    vararg data: Pair<String, Any?>,
): Flow<ValidationIssue> =
    if (failed) flowOf(ValidationIssue.create(code, severity, data.associate { (k, v) -> k to v.toString() })) else emptyFlow()

/**
 * Reports an issue when there is no value: `null`, an empty string or an unset file.
 */
public open class Required @JvmOverloads constructor(
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<Any?>() {
    override fun ValidationContext.validate(): Flow<ValidationIssue> = issueIf(value.isEmptyValue(), code, severity)

    override fun toString(): String = "Required"

    public companion object {
        public const val DEFAULT_CODE: String = "valueMissing"
    }
}

/**
 * Reports an issue when the value is not one of [allowedValues].
 */
public open class OneOf<T : V?, V> @JvmOverloads constructor(
    public val allowedValues: Set<V>,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && value !in (allowedValues as Set<Any?>), code, severity, "value" to value, "allowedValues" to allowedValues)

    override fun toString(): String = "OneOf($allowedValues)"

    public companion object {
        public const val DEFAULT_CODE: String = "notOneOf"
    }
}

/**
 * Reports an issue when the value is one of [disallowedValues].
 */
public open class NotOneOf<T : V?, V> @JvmOverloads constructor(
    public val disallowedValues: Set<V>,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && value in (disallowedValues as Set<Any?>), code, severity, "value" to value, "disallowedValues" to disallowedValues)

    override fun toString(): String = "NotOneOf($disallowedValues)"

    public companion object {
        public const val DEFAULT_CODE: String = "isOneOf"
    }
}

/**
 * Reports an issue when the value differs from [requiredValue].
 */
public open class MustEqual<T : V?, V> @JvmOverloads constructor(
    public val requiredValue: V,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && value != requiredValue, code, severity, "value" to value, "requiredValue" to requiredValue)

    override fun toString(): String = "MustEqual($requiredValue)"

    public companion object {
        public const val DEFAULT_CODE: String = "notEqual"
    }
}

/**
 * Reports an issue when the value equals [forbiddenValue].
 */
public open class MustNotEqual<T : V?, V> @JvmOverloads constructor(
    public val forbiddenValue: V,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && value == forbiddenValue, code, severity, "value" to value, "forbiddenValue" to forbiddenValue)

    override fun toString(): String = "MustNotEqual($forbiddenValue)"

    public companion object {
        public const val DEFAULT_CODE: String = "isEqual"
    }
}
