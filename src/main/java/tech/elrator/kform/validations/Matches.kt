/*
 * Checks a string value against a regular expression and reports one issue when a non-empty value
 * does not match the whole pattern. Each secondary constructor compiles its pattern and options
 * into a Regex and delegates to the primary one, so validation sees only the regex, code and
 * severity.
 */
package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationIssueSeverity

public open class Matches @JvmOverloads constructor(
    public val regex: Regex,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<String>() {

    /**
     * The pattern is compiled here, at construction, so an invalid pattern throws when the
     * validation is built, not when it runs.
     */
    public constructor(pattern: String, code: String = DEFAULT_CODE, severity: ValidationIssueSeverity = ValidationIssueSeverity.Error) : this(Regex(pattern), code, severity)

    public constructor(pattern: String, option: RegexOption, code: String = DEFAULT_CODE, severity: ValidationIssueSeverity = ValidationIssueSeverity.Error) : this(Regex(pattern, option), code, severity)

    public constructor(pattern: String, options: Set<RegexOption>, code: String = DEFAULT_CODE, severity: ValidationIssueSeverity = ValidationIssueSeverity.Error) : this(Regex(pattern, options), code, severity)

    override fun ValidationContext.validate(): Flow<ValidationIssue> = flow {
        // Empty strings pass, leaving blank fields to other checks; matches needs the entire value
        // to fit, so "\\d+" rejects "12a" although it contains digits.
        if (value.isNotEmpty() && !regex.matches(value)) {
            emit(
                    ValidationIssue.create(
                            code,
                            severity,
                            mapOf("value" to value, "pattern" to regex.pattern)
                    )
            )
        }
    }

    override fun toString(): String = "Matches(${regex.pattern})"

    public companion object {
        public const val DEFAULT_CODE: String = "patternMismatch"
    }
}
