package tech.elrator.kform

/**
 * What a [ComputedValue] sees while computing: the schema of the computed value, where it sits, the
 * values of its dependencies and the external contexts it declared.
 *
 * The schema is private and read through [schema], so that the computed value's own `schema`
 * extension property is not shadowed.
 */
@Suppress("UNCHECKED_CAST")
public class ComputedValueContext(
    private val schema: Schema<out Any?>,
    public val path: AbsolutePath,
    public val schemaPath: AbsolutePath,
    public val dependenciesInfo: Map<String, ValueInfo<*>>,
    public val externalContexts: Map<String, Any?>,
) {
    /** The schema of the computed value. */
    public fun <T> schema(): Schema<T> = schema as Schema<T>

    /** Value of the dependency [dependencyKey]; throws if the dependency has no value. */
    public fun <T> dependency(dependencyKey: String): T = dependencyInfo(dependencyKey).value as T

    /** Value of the dependency [dependencyKey], or `null` if it has none. */
    public fun <T> dependencyOrNull(dependencyKey: String): T? = dependenciesInfo[dependencyKey]?.value as T?

    /** Schema of the dependency [dependencyKey]; throws if the dependency has no value. */
    public fun <T> dependencySchema(dependencyKey: String): Schema<T> = dependencyInfo(dependencyKey).schema as Schema<T>

    /** The external context [externalContextName]; throws if it is not available. */
    public fun <T> externalContext(externalContextName: String): T {
        if (externalContextName !in externalContexts) {
            throw NoSuchElementException("No external context named '$externalContextName'.")
        }
        return externalContexts[externalContextName] as T
    }

    /** The external context [externalContextName], or `null` if it is not available. */
    public fun <T> externalContextOrNull(externalContextName: String): T? = externalContexts[externalContextName] as T?

    private fun dependencyInfo(dependencyKey: String): ValueInfo<*> =
        dependenciesInfo[dependencyKey] ?: throw NoSuchElementException("No value for dependency '$dependencyKey'.")
}
