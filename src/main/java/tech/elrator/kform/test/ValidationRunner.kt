@file:JvmMultifileClass
@file:JvmName("TestUtils")

package tech.elrator.kform.test

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.InvalidPathException
import tech.elrator.kform.Path
import tech.elrator.kform.Paths
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValueInfo
import tech.elrator.kform.isValidPath
import tech.elrator.kform.schemaInfo
import tech.elrator.kform.internal.computationExternalContexts
import tech.elrator.kform.internal.schemaInfoImpl
import tech.elrator.kform.internal.valueInfoImpl
import tech.elrator.kform.internal.validateComputation
import tech.elrator.kform.internal.withoutDescendants
import tech.elrator.kform.schemas.AnySchema

/**
 * Return a [Flow] of the issues emitted when running the [validation] against the [value] at the [path] of the
 * [formSchema].
 *
 * Dependencies whose paths lie within the value being validated are resolved from the value being validated.
 * The [dependencyValues] is for providing dependency values outside of the value being validated.
 *
 * @param [formSchema] the schema of the bigger form the value and its validation is a part of, used for resolving
 * dependencies, if any.
 * @param [validation] the [Validation] to be run against the [value].
 * @param [value] the value to be tested against the [validation].
 * @param [path] the absolute path of the field being validated. Defaults to the [AbsolutePath.ROOT].
 * @param [dependencyValues] a map:
 * - keys: the keys of the dependencies in the [validation]
 * - values: the value of the dependency marked by the key. Must match the value within the value being validated if
 * the dependency's path is part of the value being validated.
 * @param [externalContexts] a map:
 * - keys: the names of the external context dependencies in the [validation]
 * - values: the external context value marked by the name
 * @throws [InvalidPathException] if [path] is not resolvable in the [formSchema] or if it contains anything other
 * than ids.
 * @throws [IllegalArgumentException] if there are any dependency keys in the [dependencyValues] or names in the
 * [externalContexts] that have not been defined in the [validation].
 */
@Suppress("UNCHECKED_CAST")
@JvmOverloads
public fun <T> runValidation(
    formSchema: Schema<*>,
    validation: Validation<in T>,
    value: T,
    path: Path = AbsolutePath.ROOT,
    dependencyValues: Map<String, Any?> = mapOf(),
    externalContexts: Map<String, Any?> = mapOf(),
): Flow<ValidationIssue> {
    val absolutePath = Paths.toAbsolutePath(path)

    if (!isValidPath(formSchema, absolutePath)) {
        throw InvalidPathException(
            absolutePath,
            "No schema matches this path.",
        )
    }

    // Wildcards or other non-id fragments would make the validated path ambiguous, since a single
    // value sits at a single location.
    if (absolutePath.fragments.any { it !is AbsolutePathFragment.Id }) {
        throw InvalidPathException(
            absolutePath,
            "The path of the value being validated must only contain ids.",
        )
    }

    // Unknown keys are rejected up front so a misspelt dependency fails loudly instead of being
    // ignored.
    for (key in dependencyValues.keys) {
        if (key !in validation.dependencies)
            throw IllegalArgumentException("No dependency with key '$key' was found in the validation.")
    }

    for (name in externalContexts.keys) {
        if (name !in validation.externalContextDependencies)
            throw IllegalArgumentException("No external context dependency named '$name' was found in the validation.")
    }

    // Runs eagerly, so problems in the validation's dependency paths surface when runValidation is
    // called, not when the flow is collected.
    validateComputation(formSchema, absolutePath, validation)

    // The flow is cold: the checks above throw at call time, while the schema lookup, dependency
    // resolution and validation run only when the flow is collected, each time it is collected.
    return flow {
        // single() throws unless exactly one schema matches; the ids-only check above exists so a
        // concrete path is looked up. The cast to SchemaInfo<T> is unchecked.
        val schemaInfo = schemaInfo(formSchema, absolutePath).single() as SchemaInfo<T>
        val actualSchema = schemaInfo.schema
        val dependenciesInfo = dependenciesInfo(
            formSchema,
            validation,
            value,
            actualSchema,
            absolutePath,
            dependencyValues
        )

        val validationContext = ValidationContext(
            value,
            actualSchema,
            absolutePath,
            schemaInfo.path,
            dependenciesInfo,
            computationExternalContexts(validation, externalContexts),
        )

        emitAll(with(validation) { validationContext.validate() })
    }

}

/**
 * The string is parsed with AbsolutePath, so a malformed path fails before any validation setup.
 */
@JvmOverloads
public fun <T> runValidation(
    formSchema: Schema<*>,
    validation: Validation<in T>,
    value: T,
    path: String,
    dependencyValues: Map<String, Any?> = mapOf(),
    externalContexts: Map<String, Any?> = mapOf(),
): Flow<ValidationIssue> = runValidation(
    formSchema,
    validation,
    value,
    AbsolutePath(path),
    dependencyValues,
    externalContexts,
)

/**
 * Return a [Flow] of the issues emitted when running the [validation] against the [value], using an [AnySchema] as
 * the form schema.
 *
 * @param [externalContexts] a map:
 * - keys: the names of the external context dependencies in the [validation]
 * - values: the external context value marked by the name
 * @see [runValidation]
 */
@JvmOverloads
public fun <T> runValidation(
    validation: Validation<in T>,
    value: T,
    path: Path = AbsolutePath.ROOT,
    dependencyValues: Map<String, Any?> = mapOf(),
    externalContexts: Map<String, Any?> = mapOf(),
): Flow<ValidationIssue> = runValidation(
    AnySchema(),
    validation,
    value,
    path,
    dependencyValues,
    externalContexts
)

/**
 * Same parsing as the form-schema string overload, but with an AnySchema form.
 */
@JvmOverloads
public fun <T> runValidation(
    validation: Validation<in T>,
    value: T,
    path: String,
    dependencyValues: Map<String, Any?> = mapOf(),
    externalContexts: Map<String, Any?> = mapOf(),
): Flow<ValidationIssue> = runValidation(validation, value, AbsolutePath(path), dependencyValues, externalContexts)

/** Return a map of dependencies and their associated information given their dependency values. */
@Suppress("UNCHECKED_CAST")
private suspend fun <T> dependenciesInfo(
    formSchema: Schema<*>,
    validation: Validation<in T>,
    value: T,
    schema: Schema<T>,
    absolutePath: AbsolutePath,
    dependencyValues: Map<String, Any?>
): Map<String, ValueInfo<*>> = buildMap {
    // Every dependency declared by the validation gets an entry, whether or not a value was
    // provided.
    for ((key, dependency) in validation.dependencies) {
        // resolve the dependency path relative to the validated path, dropping any descendants
        val resolvedDependencyPath = absolutePath.resolve(dependency.path).withoutDescendants()

        // A dependency at or below the validated path is read from the value itself, so its value
        // can never disagree with what is validated; any other dependency comes from the provided
        // map.
        val dependencyValue = if (absolutePath.append(AbsolutePathFragment.RecursiveWildcard).contains(resolvedDependencyPath)) {
            // The resolved path is made relative to the validated path, so the lookup walks into
            // the value starting at its own schema.
            val counterpartValue = valueInfoImpl(schema, value, AbsolutePath(resolvedDependencyPath.relativeTo(absolutePath)))
                .single().value

            // a provided value must match its counterpart within the value being validated
            if (key in dependencyValues && dependencyValues[key] != counterpartValue)
                throw IllegalArgumentException(
                    "Provided value of dependency '$key' <${dependencyValues[key]}> does not match its " +
                            "counterpart value within the value being validated <$counterpartValue>.\n" +
                            "Because dependency '$key' is part of the value being validated, you should either " +
                            "omit it from the provided dependencies map or make sure that its value matches " +
                            "its counterpart within the value being validated."
                )

            counterpartValue
        } else {
            // A declared dependency missing from the map still gets an entry, with a null value.
            dependencyValues[key]
        }

        // map the given dependency to its value and schema
        val dependencySchemaInfo = schemaInfoImpl(formSchema, resolvedDependencyPath).single()

        // The schema comes from the form schema at the resolved path, also for dependencies lying
        // within the validated value.
        this[key] = ValueInfo(
            dependencyValue,
            dependencySchemaInfo.schema as Schema<Any?>,
            resolvedDependencyPath,
            dependencySchemaInfo.path,
        )
    }
}
