package tech.elrator.kform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A validation issue of kind warning.
 *
 * @property code A stable identifier of the warning.
 * @property data Optional key-value pairs describing the warning; empty by default and then
 * omitted from [toString] and from serialization.
 */
@Serializable @SerialName("warning") public class ValidationWarning @JvmOverloads constructor(
  override val code: String,
  override val data: Map<String, String?> = emptyMap(),
) : ValidationIssue() {
  /**
   * Yields "ValidationWarning(code=c)" with empty data, or "ValidationWarning(code=c, data={k=v})"
   * otherwise.
   */
  override fun toString(): String = buildString {
    append("ValidationWarning(code=$code")
    if (data.isNotEmpty()) append(", data=$data")
    append(")")
  }
}
