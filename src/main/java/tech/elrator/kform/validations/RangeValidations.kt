/*
 * Four bound checks for Comparable values, each returning at most one issue through issueIf, with
 * the value and the bound as strings. Min and Max accept a value equal to the bound, while
 * ExclusiveMin and ExclusiveMax reject it. Empty values are skipped, and because the emptiness
 * test comes first, the comparison never runs on them.
 */
package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationIssueSeverity

/**
 * Reports an issue when the value is less than [min].
 */
public open class Min<T : Comparable<T>> @JvmOverloads constructor(
    public val min: T,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    /**
     * Example: Min(0) gives an issue for -1 and none for 0. Min("b") on "" gives none, because the
     * empty string is skipped before comparing.
     */
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && value < min, code, severity, "value" to value, "min" to min)

    override fun toString(): String = "Min($min)"

    public companion object {
        public const val DEFAULT_CODE: String = "rangeUnderflow"
    }
}

/**
 * Reports an issue when the value is greater than [max].
 */
public open class Max<T : Comparable<T>> @JvmOverloads constructor(
    public val max: T,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    /**
     * Example: Max(10) passes 10 and fails 11, emitting value "11" and max "10".
     */
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && value > max, code, severity, "value" to value, "max" to max)

    override fun toString(): String = "Max($max)"

    public companion object {
        public const val DEFAULT_CODE: String = "rangeOverflow"
    }
}

/**
 * Reports an issue when the value is less than or equal to [exclusiveMin].
 */
public open class ExclusiveMin<T : Comparable<T>> @JvmOverloads constructor(
    public val exclusiveMin: T,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    /**
     * Example: ExclusiveMin(0) on 0 fails where Min(0) passes. It shares the code rangeUnderflow
     * with Min, so only the data key exclusiveMin tells the two issues apart.
     */
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && value <= exclusiveMin, code, severity, "value" to value, "exclusiveMin" to exclusiveMin)

    override fun toString(): String = "ExclusiveMin($exclusiveMin)"

    public companion object {
        public const val DEFAULT_CODE: String = "rangeUnderflow"
    }
}

/**
 * Reports an issue when the value is greater than or equal to [exclusiveMax].
 */
public open class ExclusiveMax<T : Comparable<T>> @JvmOverloads constructor(
    public val exclusiveMax: T,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<T>() {
    /**
     * This check shares rangeOverflow with Max. ExclusiveMax(10) rejects 10 and anything above it.
     */
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(!value.isEmptyValue() && value >= exclusiveMax, code, severity, "value" to value, "exclusiveMax" to exclusiveMax)

    override fun toString(): String = "ExclusiveMax($exclusiveMax)"

    public companion object {
        public const val DEFAULT_CODE: String = "rangeOverflow"
    }
}
