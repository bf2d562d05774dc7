package tech.elrator.kform

import kotlinx.serialization.Serializable

/**
 * Validation issue combining validation issue details with the associated field path.
 * @param path Path of the field related to this issue.
 * @param code Consumer specific code, allowing arbitrary data to be attached to this issue.
 * @param severity Severity of the issue.
 * @param dependencies Paths of other fields on which this issue depends on.
 * @param dependsOnDescendants In addition to [dependencies], this issue also depends on the descendant (children associated with [path]) fields of these dependencies.
 * @param externalContextDependencies Arbitrary keys indicating which external context keys this issue depends on.
 */
@Serializable
sealed class LocatedValidationIssue {

    abstract val path: AbsolutePath
    abstract val code: String
    abstract val dependencies: Set<AbsolutePath>
    abstract val dependsOnDescendants: Boolean
    abstract val externalContextDependencies: Set<String>
    abstract val data: Map<String, String?>
    /**
     * Severity follows the concrete type, and failures report Error severity.
     */
    val severity: ValidationIssueSeverity
        get() = when (this) {
            is LocatedValidationError, is LocatedValidationFailure -> ValidationIssueSeverity.Error
            is LocatedValidationWarning -> ValidationIssueSeverity.Warning
        }

    /**
     * Equality ignores externalContextDependencies and compares severity rather than the concrete
     * type, so a LocatedValidationError and a LocatedValidationFailure with the same fields are
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is LocatedValidationIssue &&
            this.path == other.path &&
            this.code == other.code &&
            this.severity == other.severity &&
            this.dependencies == other.dependencies &&
            this.dependsOnDescendants == other.dependsOnDescendants &&
            this.data == other.data

    /**
     * Must hash exactly the fields compared in equals, so that equal issues always share a hash
     * code.
     */
    override fun hashCode(): Int {
        var result: Int = this.path.hashCode()
        result = 31 * result + this.code.hashCode()
        result = 31 * result + this.severity.hashCode()
        result = 31 * result + this.dependencies.hashCode()
        result = 31 * result + this.dependsOnDescendants.hashCode()
        result = 31 * result + this.data.hashCode()
        return result
    }

    /**
     * True when this issue covers the given one: same path, code and severity, a superset of its
     * dependencies, and every data entry of the given issue present with the same value. A true
     * dependsOnDescendants covers either value; a false one covers only false. For example,
     * dependencies {/a, /b} cover {/a} but not {/a, /c}. External context dependencies are not
     * compared.
     */
    fun contains(issue: LocatedValidationIssue): Boolean =
        this.path == issue.path &&
                this.code == issue.code &&
                this.severity == issue.severity &&
                (this.dependsOnDescendants || this.dependsOnDescendants == issue.dependsOnDescendants) &&
                this.dependencies.containsAll(issue.dependencies) &&
                issue.data.all { (key, value) -> this.data.containsKey(key) && this.data[key] == value }

    companion object {
        /**
         * Creates a validation issue combining validation issue details with the given associated field [path].
         * Uses [severity] to determine the returned actual type.
         * @param path Path of the field related to this issue.
         * @param code Consumer specific code, allowing arbitrary data to be attached to this issue.
         * @param dependencies Paths of other fields on which this issue depends on.
         * @param externalContextDependencies Arbitrary keys indicating which external context keys this issue depends on.
         * @param data Additional key-value pairs containing arbitrary information for this issue.
         */
        @JvmStatic
        @JvmOverloads
        @JvmName("create")
        fun create(
            path: Path,
            code: String,
            severity: ValidationIssueSeverity,
            dependencies: Iterable<Path> = setOf(),
            dependsOnDescendants: Boolean = false,
            externalContextDependencies: Iterable<String> = setOf(),
            data: Map<String, String?> = mapOf()
        ): LocatedValidationIssue =
            when (severity) {
                // An Error severity always yields a LocatedValidationError; this factory never
                // creates a LocatedValidationFailure.
                ValidationIssueSeverity.Error -> LocatedValidationError(
                    path,
                    code,
                    dependencies,
                    dependsOnDescendants,
                    externalContextDependencies,
                    data
                )
                ValidationIssueSeverity.Warning -> LocatedValidationWarning(
                    path,
                    code,
                    dependencies,
                    dependsOnDescendants,
                    externalContextDependencies,
                    data
                )
            }

        /**
         * Creates a validation issue combining validation issue details with the given associated field [path].
         * Uses [severity] to determine the returned actual type.
         * @param path Path of the field related to this issue.
         * @param code Consumer specific code, allowing arbitrary data to be attached to this issue.
         * @param dependencies Paths of other fields on which this issue depends on.
         * @param externalContextDependencies Arbitrary keys indicating which external context keys this issue depends on.
         * @param data Additional key-value pairs containing arbitrary information for this issue.
         */
        @JvmStatic
        @JvmOverloads
        @JvmName("create")
        fun create(
            path: String,
            code: String,
            severity: ValidationIssueSeverity,
            dependencies: Iterable<String> = setOf(),
            dependsOnDescendants: Boolean = false,
            externalContextDependencies: Iterable<String> = setOf(),
            data: Map<String, String?> = mapOf()
        ): LocatedValidationIssue =
            LocatedValidationIssue.create(
                AbsolutePath(path),
                code,
                severity,
                dependencies.map { Path(it) },
                dependsOnDescendants,
                externalContextDependencies,
                data
            )

        /**
         * Wraps a [validation] issue with the associated field [path].
         */
        internal operator fun invoke(
            path: Path,
            validation: Validation<*>,
            issue: ValidationIssue
        ): LocatedValidationIssue {
            // The issue path is made absolute first so that it and the resolved dependencies share
            // one absolute form.
            val absolutePath: AbsolutePath = Paths.toAbsolutePath(path)
            // The validation's dependency paths are resolved against the issue's own path, so
            // relative dependencies point to fields near the validated one.
            val dependencies: Set<AbsolutePath> = resolveDependencies(
                path = absolutePath,
                dependencies = validation.dependencies.values.map { it.path }
            )
            // ValidationFailure keeps its own located type even though its severity matches that
            // of an error.
            return when (issue) {
                is ValidationError -> LocatedValidationError(
                    absolutePath,
                    issue.code,
                    dependencies,
                    validation.dependsOnDescendants,
                    validation.externalContextDependencies,
                    issue.data
                )

                is ValidationWarning -> LocatedValidationWarning(
                    absolutePath,
                    issue.code,
                    dependencies,
                    validation.dependsOnDescendants,
                    validation.externalContextDependencies,
                    issue.data
                )

                is ValidationFailure -> LocatedValidationFailure(
                    absolutePath,
                    issue.code,
                    dependencies,
                    validation.dependsOnDescendants,
                    validation.externalContextDependencies,
                    issue.data
                )
            }
        }

        /**
         * Resolves each of the [dependencies] against the absolute form of [path].
         */
        internal fun resolveDependencies(
            path: Path,
            dependencies: Iterable<Path>
        ): Set<AbsolutePath> =
            if (dependencies.none()) {
                // With no dependencies, the path conversion is skipped and an empty set is
                // returned.
                setOf()
            } else {
                // Any Path is accepted here, so it is made absolute before resolving against it.
                val absolutePath = Paths.toAbsolutePath(path)
                // Converting to a set drops duplicates, so two dependencies that resolve to the
                // same absolute path count once.
                dependencies.map { absolutePath.resolve(it) }.toSet()
            }
    }

}
