/*
 * Holds a serializable validation warning tied to an absolute form path, with the dependencies,
 * descendant flag, external context names and data that go with it. The primary constructor takes
 * paths and sets that are already absolute. The Path overload converts the path with AbsolutePath
 * and resolves the dependencies against it. The String overload parses its strings into paths and
 * passes them on to the Path overload.
 */
package tech.elrator.kform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Validation warning located at a given absolute path of the form.
 */
@Serializable
@SerialName("warning")
public class LocatedValidationWarning @JvmOverloads public constructor(
    override val path: AbsolutePath,
    override val code: String,
    override val dependencies: Set<AbsolutePath> = emptySet(),
    override val dependsOnDescendants: Boolean = false,
    override val externalContextDependencies: Set<String> = emptySet(),
    override val data: Map<String, String?> = emptyMap(),
) : LocatedValidationIssue() {
    /**
     * Accepts any Path and converts it with AbsolutePath. externalContextDependencies is turned
     * into a Set, so duplicate names collapse into one entry.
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
        AbsolutePath(path),
        code,
        // Dependencies are resolved relative to the warning's path
        LocatedValidationIssue.resolveDependencies(path, dependencies),
        dependsOnDescendants,
        externalContextDependencies.toSet(),
        data,
    )

    /**
     * Delegates to the Path overload rather than the primary constructor, so the string
     * dependencies, parsed as possibly relative paths, get resolved against the warning's path.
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
        AbsolutePath(path),
        code,
        dependencies.map { Path(it) },
        dependsOnDescendants,
        externalContextDependencies,
        data,
    )

    /**
     * Appends each optional field only when it differs from its constructor default. For example,
     * a warning built with just a path and a code prints only those two fields.
     */
    override fun toString(): String = buildString {
        append("LocatedValidationWarning(path=$path, code=$code")
        if (dependencies.isNotEmpty()) {
            append(", dependencies=$dependencies")
        }
        if (dependsOnDescendants) {
            append(", dependsOnDescendants=true")
        }
        if (externalContextDependencies.isNotEmpty()) {
            append(", externalContextDependencies=$externalContextDependencies")
        }
        if (data.isNotEmpty()) {
            append(", data=$data")
        }
        append(")")
    }
}
