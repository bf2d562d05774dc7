package tech.elrator.kform.internal

import kotlinx.coroutines.flow.singleOrNull
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.Computation
import tech.elrator.kform.DependencyInfo
import tech.elrator.kform.InvalidPathException
import tech.elrator.kform.Schema
import tech.elrator.kform.StatefulComputation
import tech.elrator.kform.ValueInfo

/**
 * Information on the values of the [dependencies] of a computation at [path] of the form value
 * [value] with schema [schema], by dependency key. A dependency path ending in `**` gives the value
 * at its parent path (the value whose descendants are depended on). Dependencies without a value
 * are left out.
 */
internal suspend fun <T> computationDependenciesInfo(
    schema: Schema<T>,
    value: T,
    path: AbsolutePath,
    dependencies: Map<String, DependencyInfo>,
): Map<String, ValueInfo<*>> = buildMap {
    for ((key, dependency) in dependencies) {
        val info = valueInfoImpl(schema, value, path.resolve(dependency.path).withoutDescendants()).singleOrNull()
        if (info != null) this[key] = info
    }
}

/**
 * The [externalContexts] that [computation] declared a dependency on.
 */
internal fun computationExternalContexts(
    computation: Computation,
    externalContexts: Map<String, Any?>,
): Map<String, Any?> = externalContexts.filterKeys { it in computation.externalContextDependencies }

/**
 * Checks that the dependencies (and, for a stateful computation, the observed paths) of the
 * [computation] at [path] of [formSchema] resolve to schemas of the form.
 *
 * @throws InvalidPathException if one of them matches no schema.
 */
internal fun validateComputation(formSchema: Schema<*>, path: AbsolutePath, computation: Computation) {
    fun check(what: String, resolved: AbsolutePath) {
        if (!schemaInfoImpl(formSchema, resolved).any()) {
            throw InvalidPathException(resolved, "Invalid $what of computation '$computation': no schema matches this path.")
        }
    }
    for ((key, dependency) in computation.dependencies) {
        check("dependency '$key'", path.resolve(dependency.path).withoutDescendants())
    }
    if (computation is StatefulComputation<*, *>) {
        for (observer in computation.observers) {
            check("observed path '${observer.toObserve}'", path.resolve(observer.toObserve).withoutDescendants())
        }
    }
}
