/*
 * Three validations compare the length of a CharSequence value with a bound. Each goes through
 * issueIf, so at most one issue is emitted, carrying the length and the bound as strings.
 * MinLength and Length skip empty strings and leave a missing value to Required. MaxLength checks
 * every value.
 */
package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationIssueSeverity

/**
 * Reports an issue when a non-empty value is shorter than [minLength].
 */
public open class MinLength @JvmOverloads constructor(
    public val minLength: Int,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<CharSequence>() {
    /**
     * Example: MinLength(3) on "ab" gives length 2 < 3, so one tooShort issue is emitted with
     * length "2" and minLength "3". On "" the isNotEmpty test short-circuits and nothing is
     * emitted.
     */
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(value.isNotEmpty() && value.length < minLength, code, severity, "length" to value.length, "minLength" to minLength)

    override fun toString(): String = "MinLength($minLength)"

    public companion object {
        public const val DEFAULT_CODE: String = "tooShort"
    }
}

/**
 * Reports an issue when the value is longer than [maxLength].
 */
public open class MaxLength @JvmOverloads constructor(
    public val maxLength: Int,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<CharSequence>() {
    /**
     * There is no emptiness test here: an empty value has length 0, so it fails only if maxLength
     * is negative.
     */
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(value.length > maxLength, code, severity, "length" to value.length, "maxLength" to maxLength)

    override fun toString(): String = "MaxLength($maxLength)"

    public companion object {
        public const val DEFAULT_CODE: String = "tooLong"
    }
}

/**
 * Reports an issue when a non-empty value is not exactly [requiredLength] long.
 */
public open class Length @JvmOverloads constructor(
    public val requiredLength: Int,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<CharSequence>() {
    /**
     * Example: Length(5) on "abc" fails with length "3" and requiredLength "5", while "abcde" and
     * "" both pass.
     */
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(value.isNotEmpty() && value.length != requiredLength, code, severity, "length" to value.length, "requiredLength" to requiredLength)

    override fun toString(): String = "Length($requiredLength)"

    public companion object {
        public const val DEFAULT_CODE: String = "lengthMismatch"
    }
}
