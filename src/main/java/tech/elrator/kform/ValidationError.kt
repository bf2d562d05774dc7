package tech.elrator.kform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A validation issue of kind error.
 *
 * @property code A stable identifier of the error.
 * @property data Optional key-value pairs describing the error.
 */
@Serializable @SerialName("error") public class ValidationError @JvmOverloads constructor(
    override val code: String,
    override val data: Map<String, String?> = emptyMap(),
) : ValidationIssue() {
    override fun toString(): String = buildString {
        append("ValidationError(code=$code")
        if (data.isNotEmpty()) append(", data=$data")
        append(")")
    }
}
