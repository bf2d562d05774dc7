package tech.elrator.kform.internal

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.Path
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaInfo
import tech.elrator.kform.StatefulComputedValue
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.Validation
import tech.elrator.kform.collections.MutablePathMultimap
import tech.elrator.kform.collections.PathMultimap
import tech.elrator.kform.collections.mutablePathMultimapOf
import tech.elrator.kform.collections.set
import tech.elrator.kform.schemas.ComputedSchema

/**
 * Validation [validationIndex] depends on the values at its key; [path] leads from the key (without
 * a trailing `**`) back to the validated value.
 */
internal data class ValidationDependencyInfo(val path: Path, val validation: Validation<*>, val validationIndex: Int)

/**
 * Observer [toObserveIndex] of a stateful validation observes the values at its key; [observingPath]
 * leads from an observed path to the validated value.
 */
internal data class ObservedValidationDependencyInfo(
    val observingPath: Path,
    val validation: StatefulValidation<*, *>,
    val validationIndex: Int,
    val statefulValidationIndex: Int,
    val toObserveIndex: Int,
)

/** Validation [validationIndex] of the values at [path] reads an external context. */
internal data class ExternalContextValidationDependantInfo(
    val path: AbsolutePath,
    val validation: Validation<*>,
    val validationIndex: Int,
)

/** A computed value depends on the values at its key; [path] leads from the key back to the computed value. */
internal data class ComputedValueDependencyInfo(val path: Path, val computedValue: ComputedValue<*>)

/** Observer [toObserveIndex] of a stateful computed value; [observingPath] leads to the computed value. */
internal data class ObservedComputedValueDependencyInfo(
    val observingPath: Path,
    val computedValue: StatefulComputedValue<*, *>,
    val toObserveIndex: Int,
)

/** The computed values at [path] read an external context. */
internal data class ExternalContextComputedValueDependantInfo(val path: AbsolutePath, val computedValue: ComputedValue<*>)

/** Every schema of the form, by schema path. */
private fun formSchemas(formSchema: Schema<*>): Sequence<SchemaInfo<*>> =
    schemaInfoImpl(formSchema, AbsolutePath.MATCH_ALL)

/** Every computed schema of the form with its computed value, checked against the form. */
private fun formComputedValues(formSchema: Schema<*>): Sequence<Pair<AbsolutePath, ComputedValue<*>>> =
    formSchemas(formSchema).mapNotNull { (schema, path) ->
        (schema as? ComputedSchema<*>)?.let { path to it.computedValue }
    }.onEach { (path, computedValue) -> validateComputation(formSchema, path, computedValue) }

/**
 * Calls [action] for every validation of the form, with its schema path, index and stateful index
 * (counting only stateful validations, as the states do; -1 for the others).
 */
private inline fun forEachValidation(
    formSchema: Schema<*>,
    action: (path: AbsolutePath, validation: Validation<*>, index: Int, statefulIndex: Int) -> Unit,
) {
    for ((schema, path) in formSchemas(formSchema)) {
        var statefulIndex = 0
        schema.validations.forEachIndexed { i, validation ->
            validateComputation(formSchema, path, validation)
            action(path, validation, i, if (validation is StatefulValidation<*, *>) statefulIndex++ else -1)
        }
    }
}

/**
 * The path that leads from an observed path [key] back to [path]. A concrete [path] is kept
 * absolute, which stays right for any observed descendant when [key] ends in `**`.
 */
private fun observingPath(path: AbsolutePath, key: AbsolutePath): Path =
    if (path.hasAnyWildcard()) path.relativeTo(key) else path

/** Key: the paths a validation depends on (its own path and descendants when it depends on its descendants). */
internal fun buildValidationDependencies(formSchema: Schema<*>): PathMultimap<ValidationDependencyInfo> {
    val result: MutablePathMultimap<ValidationDependencyInfo> = mutablePathMultimapOf()
    forEachValidation(formSchema) { path, validation, i, _ ->
        for (dependency in validation.dependencies.values) {
            val key = path.resolve(dependency.path)
            result[key] = ValidationDependencyInfo(path.relativeTo(key.withoutDescendants()), validation, i)
        }
        if (validation.dependsOnDescendants) {
            result[path + Path.DESCENDANTS] = ValidationDependencyInfo(path.relativeTo(path), validation, i)
        }
    }
    return result
}

/** Key: the paths observed by the stateful validations. */
internal fun buildObservedValidationDependencies(formSchema: Schema<*>): PathMultimap<ObservedValidationDependencyInfo> {
    val result: MutablePathMultimap<ObservedValidationDependencyInfo> = mutablePathMultimapOf()
    forEachValidation(formSchema) { path, validation, i, statefulIndex ->
        if (validation !is StatefulValidation<*, *>) return@forEachValidation
        validation.observers.forEachIndexed { observerIndex, observer ->
            val key = path.resolve(observer.toObserve)
            result[key] = ObservedValidationDependencyInfo(observingPath(path, key), validation, i, statefulIndex, observerIndex)
        }
    }
    return result
}

/** Validations by the name of each external context they read. */
internal fun buildExternalContextValidationDependencies(
    formSchema: Schema<*>,
): Map<String, List<ExternalContextValidationDependantInfo>> {
    val result = mutableMapOf<String, MutableList<ExternalContextValidationDependantInfo>>()
    forEachValidation(formSchema) { path, validation, i, _ ->
        for (name in validation.externalContextDependencies) {
            result.getOrPut(name) { mutableListOf() }.add(ExternalContextValidationDependantInfo(path, validation, i))
        }
    }
    return result
}

/** Key: the paths the computed values depend on. */
internal fun buildComputedValueDependencies(formSchema: Schema<*>): PathMultimap<ComputedValueDependencyInfo> {
    val result: MutablePathMultimap<ComputedValueDependencyInfo> = mutablePathMultimapOf()
    for ((path, computedValue) in formComputedValues(formSchema)) {
        for (dependency in computedValue.dependencies.values) {
            val key = path.resolve(dependency.path)
            result[key] = ComputedValueDependencyInfo(path.relativeTo(key.withoutDescendants()), computedValue)
        }
    }
    return result
}

/** Key: the paths observed by the stateful computed values. */
internal fun buildObservedComputedValueDependencies(formSchema: Schema<*>): PathMultimap<ObservedComputedValueDependencyInfo> {
    val result: MutablePathMultimap<ObservedComputedValueDependencyInfo> = mutablePathMultimapOf()
    for ((path, computedValue) in formComputedValues(formSchema)) {
        if (computedValue !is StatefulComputedValue<*, *>) continue
        computedValue.observers.forEachIndexed { observerIndex, observer ->
            val key = path.resolve(observer.toObserve)
            result[key] = ObservedComputedValueDependencyInfo(observingPath(path, key), computedValue, observerIndex)
        }
    }
    return result
}

/** Computed values by the name of each external context they read. */
internal fun buildExternalContextComputedValueDependencies(
    formSchema: Schema<*>,
): Map<String, List<ExternalContextComputedValueDependantInfo>> {
    val result = mutableMapOf<String, MutableList<ExternalContextComputedValueDependantInfo>>()
    for ((path, computedValue) in formComputedValues(formSchema)) {
        for (name in computedValue.externalContextDependencies) {
            result.getOrPut(name) { mutableListOf() }.add(ExternalContextComputedValueDependantInfo(path, computedValue))
        }
    }
    return result
}
