package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationIssueSeverity
import tech.elrator.kform.datatypes.File

/**
 * Reports an issue when the type of a set file is not one of [acceptedFileTypes], given as MIME
 * types such as `application/pdf`, or as a type with the subtype `*` for every subtype.
 */
public open class Accepts @JvmOverloads constructor(
    public val acceptedFileTypes: Set<String>,
    public val code: String = DEFAULT_CODE,
    public val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
) : Validation<File>() {
    override fun ValidationContext.validate(): Flow<ValidationIssue> {
        val type = value.type
        val accepted = type != null &&
            acceptedFileTypes.any { it == type || it.endsWith("/*") && type.startsWith(it.dropLast(1)) }
        return issueIf(!value.isEmptyValue() && !accepted, code, severity, "type" to type, "acceptedFileTypes" to acceptedFileTypes)
    }

    override fun toString(): String = "Accepts($acceptedFileTypes)"

    public companion object {
        public const val DEFAULT_CODE: String = "fileTypeMismatch"
    }
}
