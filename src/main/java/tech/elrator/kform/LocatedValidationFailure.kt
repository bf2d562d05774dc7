/*
 * Serializable validation issue that reports a failed validation rule at a given path. Its
 * validation name, exception and stack trace are not stored as fields but read from the data map
 * by key. Its string form lists path, code and validation, plus only the optional parts that are
 * set.
 */
package tech.elrator.kform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the failure of a specific validation rule during validation.
 */
@Serializable
@SerialName("failure")
public class LocatedValidationFailure @OptIn(FormApi::class) constructor(
    override val path: AbsolutePath,
    override val code: String,
    override val dependencies: Set<AbsolutePath> = emptySet(),
    override val dependsOnDescendants: Boolean = false,
    override val externalContextDependencies: Set<String> = emptySet(),
    override val data: Map<String, String?> = emptyMap(),
) : LocatedValidationIssue() {

    /**
     * Throws NullPointerException if data lacks "validation" or maps it to null. toString reads
     * this too, so toString throws in that case as well.
     */
    public val validation: String
        get() = data["validation"]!!

    /**
     * Null both when the key is absent and when it maps to null.
     */
    public val exception: String?
        get() = data["exception"]

    /**
     * Like validation, throws if "stackTrace" is missing or null.
     */
    public val stackTrace: String
        get() = data["stackTrace"]!!

    @OptIn(FormApi::class)
    override fun toString(): String = buildString {
        append("LocatedValidationFailure(")
        append("path=$path, code=$code, validation=$validation")
        // The stack trace and the rest of data are never printed, which keeps the output short.
        if (exception != null) append(", exception=$exception")
        if (dependencies.isNotEmpty()) append(", dependencies=$dependencies")
        if (dependsOnDescendants) append(", dependsOnDescendants=true")
        if (externalContextDependencies.isNotEmpty()) append(", externalContextDependencies=$externalContextDependencies")
        append(")")
    }
}
