/*
 * Validates a string as an e-mail address and reports one issue, carrying only code and severity,
 * when a non-empty value fails. The check goes through the public matchesEmail extension, so the
 * same regex serves code outside validations.
 */
package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationIssueSeverity

public open class MatchesEmail @JvmOverloads constructor(
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<String>() {

    override fun ValidationContext.validate(): Flow<ValidationIssue> = flow {
        if (value.isNotEmpty() && !value.matchesEmail()) {
            emit(ValidationIssue.create(code, severity))
        }
    }

    override fun toString(): String = "MatchesEmail"

    public companion object {
        public const val DEFAULT_CODE: String = "emailPatternMismatch"
    }
}

/**
 * Whether the whole string is a valid e-mail address, by the WHATWG HTML definition.
 */
public fun String.matchesEmail(): Boolean = EMAIL_REGEX.matches(this)

/**
 * Domain labels are 1 to 63 characters, start and end alphanumeric, and no dot is required, so
 * "a@b" passes and "a@-b.com" fails.
 */
private val EMAIL_REGEX = Regex(
    "[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?" +
        "(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*"
)
