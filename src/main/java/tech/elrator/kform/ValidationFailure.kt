package tech.elrator.kform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A validation issue telling that a validation failed to run: its data holds the "validation",
 * the "exception" (if any) and the "stackTrace".
 */
@Serializable @SerialName("failure") public class ValidationFailure @JvmOverloads constructor(
    override val code: String,
    override val data: Map<String, String?> = emptyMap(),
) : ValidationIssue() {
    override fun toString(): String = buildString {
        append("ValidationFailure(code=$code, validation=${data["validation"]}")
        data["exception"]?.let { append(", exception=$it") }
        append(")")
    }

    public companion object {
        /** Code of the failures built by [of]. */
        public const val DEFAULT_CODE: String = "validationFailure"

        /** The failure of [validation], which threw [throwable]. */
        @JvmStatic
        public fun of(validation: Validation<*>, throwable: Throwable): ValidationFailure = ValidationFailure(
            DEFAULT_CODE,
            mapOf(
                "validation" to validation.toString(),
                "exception" to throwable.toString(),
                "stackTrace" to throwable.stackTraceToString(),
            ),
        )
    }
}
