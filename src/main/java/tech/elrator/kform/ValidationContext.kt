package tech.elrator.kform

/**
 * What a [Validation] sees while validating a value: the value and its schema, where it sits, the
 * values of its dependencies and the external contexts it declared.
 *
 * The value and schema are private and read through [value] and [schema], so that the
 * validation's own `value` and `schema` extension properties are not shadowed.
 */
@Suppress("UNCHECKED_CAST")
public class ValidationContext(
    private val value: Any?,
    private val schema: Schema<out Any?>,
    public val path: AbsolutePath,
    public val schemaPath: AbsolutePath,
    public val dependenciesInfo: Map<String, ValueInfo<*>>,
    public val externalContexts: Map<String, Any?>,
) {
    /** The value being validated. */
    public fun <T> value(): T = value as T

    /** The schema of the value being validated. */
    public fun <T> schema(): Schema<T> = schema as Schema<T>

    /** Value of the dependency [dependencyKey]; throws if the dependency has no value. */
    public fun <T> dependency(dependencyKey: String): T =
        (dependenciesInfo[dependencyKey] ?: throw NoSuchElementException("No value for dependency '$dependencyKey'."))
            .value as T

    /** Value of the dependency [dependencyKey], or `null` if it has none. */
    public fun <T> dependencyOrNull(dependencyKey: String): T? = dependenciesInfo[dependencyKey]?.value as T?

    /** The external context [externalContextName]; throws if it is not available. */
    public fun <T> externalContext(externalContextName: String): T {
        if (externalContextName !in externalContexts) {
            throw NoSuchElementException("No external context named '$externalContextName'.")
        }
        return externalContexts[externalContextName] as T
    }

    /** The external context [externalContextName], or `null` if it is not available. */
    public fun <T> externalContextOrNull(externalContextName: String): T? = externalContexts[externalContextName] as T?
}
