/*
 * Models a located validation error as a serializable issue tagged "error", with a path, a code
 * and optional dependency, external-context and data fields. Two secondary constructors accept
 * Path or String input. The String one maps its values to Path objects and chains into the Path
 * one, which builds the primary constructor's AbsolutePath and set values. @JvmOverloads gives
 * Java callers one constructor for each trailing default.
 */
package tech.elrator.kform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An error validation issue at some [path] with an error [code] and optional [dependencies],
 * [dependsOnDescendants], [externalContextDependencies] and [data]
 *
 */
@Serializable
@SerialName("error")
class LocatedValidationError @JvmOverloads constructor(
    override val path: AbsolutePath,
    override val code: String,
    override val dependencies: Set<AbsolutePath> = emptySet(),
    override val dependsOnDescendants: Boolean = false,
    override val externalContextDependencies: Set<String> = emptySet(),
    override val data: Map<String, String?> = emptyMap(),
) : LocatedValidationIssue() {

    /**
     * Dependencies pass through resolveDependencies together with the issue path.
     * externalContextDependencies is copied into a set, so duplicate keys collapse to one.
     */
    @JvmOverloads
    public constructor(
        path: Path,
        code: String,
        dependencies: Iterable<Path> = emptySet(),
        dependsOnDescendants: Boolean = false,
        externalContextDependencies: Iterable<String> = emptySet(),
        data: Map<String, String?> = emptyMap(),
    ) : this(
        path = AbsolutePath(path),
        code = code,
        dependencies = resolveDependencies(path, dependencies),
        dependsOnDescendants = dependsOnDescendants,
        externalContextDependencies = externalContextDependencies.toSet(),
        data = data,
    )

    /**
     * Delegates to the Path overload. Dependencies are parsed as plain
     * Path, not AbsolutePath, so they are resolved there against the issue path.
     */
    @JvmOverloads
    public constructor(
        path: String,
        code: String,
        dependencies: Iterable<String> = emptySet(),
        dependsOnDescendants: Boolean = false,
        externalContextDependencies: Iterable<String> = emptySet(),
        data: Map<String, String?> = emptyMap(),
    ) : this(
        path = AbsolutePath(path),
        code = code,
        dependencies = dependencies.map { Path(it) },
        dependsOnDescendants = dependsOnDescendants,
        externalContextDependencies = externalContextDependencies,
        data = data,
    )

    override fun toString(): String {
        // Lists only path, code and the optional fields that differ from their defaults, which
        // keeps the output short for typical errors.
        val segments = buildList {
            add("path=$path")
            add("code=$code")
            if (dependencies.isNotEmpty()) {
                add("dependencies=$dependencies")
            }
            if (dependsOnDescendants) {
                add("dependsOnDescendants=true")
            }
            if (externalContextDependencies.isNotEmpty()) {
                add("externalContextDependencies=$externalContextDependencies")
            }
            if (data.isNotEmpty()) {
                add("data=$data")
            }
        }
        // With the default ", " separator, an error with only path and code prints as
        // LocatedValidationError(path=..., code=...). Setting dependsOnDescendants adds
        // dependsOnDescendants=true at its place in the list.
        return segments.joinToString(prefix = "LocatedValidationError(", postfix = ")")
    }
}
