/*
 * Represents validation issues as a sealed serializable hierarchy whose severity comes from the
 * concrete subtype. Equality, hashing and the subset check all compare code, severity and data.
 * The factory builds only errors or warnings, never failures.
 */
package tech.elrator.kform

import kotlinx.serialization.Serializable

@Serializable
sealed class ValidationIssue {
    abstract val code: String
    abstract val data: Map<String, String?>

    /**
     * Derived on each access rather than stored; both ValidationError and ValidationFailure map to
     * Error.
     */
    val severity: ValidationIssueSeverity
        get() = when (this) {
            is ValidationError -> ValidationIssueSeverity.Error
            is ValidationFailure -> ValidationIssueSeverity.Error
            is ValidationWarning -> ValidationIssueSeverity.Warning
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ValidationIssue &&
                this.code == other.code &&
                this.severity == other.severity &&
                this.data == other.data
    }

    /**
     * Combines the same three fields equals compares, using the usual 31 multiplier, so equal
     * issues hash alike.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + severity.hashCode()
        result = 31 * result + data.hashCode()
        return result
    }

    // True when code and severity match and every data entry of [issue] is present in this issue.
    fun contains(issue: ValidationIssue): Boolean {
        if (this.code != issue.code || this.severity != issue.severity) return false
        // An empty data map matches any issue with the same code and severity. containsKey keeps a
        // missing key apart from a key mapped to null. For example, data {a=1, b=2} contains {a=1}
        // but not {c=null}.
        return issue.data.all { (key, value) ->
            this.data.containsKey(key) && this.data[key] == value
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(
            code: String,
            severity: ValidationIssueSeverity,
            data: Map<String, String> = mapOf()
        ): ValidationIssue {
            return when (severity) {
                ValidationIssueSeverity.Error -> ValidationError(code, data)
                ValidationIssueSeverity.Warning -> ValidationWarning(code, data)
            }
        }
    }
}
