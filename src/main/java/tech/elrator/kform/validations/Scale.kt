/*
 * Checks that a BigDecimal value has exactly requiredScale as its scale. There is no emptiness
 * test, so every value is checked.
 */
package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import org.gciatto.kt.math.BigDecimal
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationIssueSeverity

/**
 * Reports an issue when the scale of the value differs from [requiredScale].
 */
public open class Scale @JvmOverloads constructor(
    public val requiredScale: Int,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<BigDecimal>() {
    /**
     * Scale is compared, not numeric value: with Scale(2), 1.50 passes, while 1.5 (scale 1) and
     * 1.500 (scale 3) both fail.
     */
    override fun ValidationContext.validate(): Flow<ValidationIssue> =
        issueIf(value.scale != requiredScale, code, severity, "value" to value, "requiredScale" to requiredScale)

    override fun toString(): String = "Scale($requiredScale)"

    public companion object {
        public const val DEFAULT_CODE: String = "scaleMismatch"
    }
}
