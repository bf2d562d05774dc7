@file:JvmName("FormUtils")

package tech.elrator.kform

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

import tech.elrator.kform.internal.INITIAL_VALUE
import tech.elrator.kform.internal.SchemaEventsNoOpBus
import tech.elrator.kform.internal.computationDependenciesInfo
import tech.elrator.kform.internal.computationExternalContexts
import tech.elrator.kform.internal.removeFromParent
import tech.elrator.kform.internal.schemaInfoImpl
import tech.elrator.kform.internal.setOnParent
import tech.elrator.kform.internal.valueInfoImpl
import tech.elrator.kform.internal.validateComputation

internal fun validatePath(formSchema: Schema<*>, path: Path) {
    val absPath = path.toAbsolutePath()
    // Relative paths are made absolute first, so the exception reports the absolute form.
    if (!schemaInfoImpl(formSchema, absPath).any()) {
        throw InvalidPathException(absPath, "No schema matches this path.")
    }
}

/**
 * Validates the validations of [formSchema].
 */
internal fun validateSchemaValidations(formSchema: Schema<*>) {
    // MATCH_ALL visits every schema in the tree, so each declared validation is checked at its own
    // path.
    for ((sch, path) in schemaInfo(formSchema, AbsolutePath.MATCH_ALL)) {
        for (validation in sch.validations) {
            validateComputation(formSchema, path, validation)
        }
    }
}

/**
 * Validates the [externalValidations].
 */
internal fun validateExternalValidations(
    formSchema: Schema<*>,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
) {
    for ((pathLike, validations) in externalValidations) {
        val path = pathLike.toAbsolutePath()
        // Each key must resolve to a schema before its validations are checked against that path.
        validatePath(formSchema, path)
        for (validation in validations) {
            validateComputation(formSchema, path, validation)
        }
    }
}

// Paths
// =====

/**
 * Returns `true` if [path] resolves to a [Schema] in this [formSchema].
 */
fun isValidPath(formSchema: Schema<*>, path: Path): Boolean {
    // Builds the AbsolutePath without validatePath, so an unmatched path yields false instead of
    // throwing.
    return schemaInfoImpl(formSchema, AbsolutePath(path)).any()
}

/**
 * Returns `true` if [path] resolves to a [Schema] in this [formSchema].
 */
fun isValidPath(formSchema: Schema<*>, path: String): Boolean {
    return isValidPath(formSchema, AbsolutePath(path))
}

// Schema
// ======

/**
 * Returns information about [Schema]s included in this [formSchema] when traversing the tree following
 * [path].
 *
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 */
fun schemaInfo(formSchema: Schema<*>, path: Path = AbsolutePath.MATCH_ALL): Sequence<SchemaInfo<*>> {
    val absPath = path.toAbsolutePath()
    validatePath(formSchema, absPath)
    return schemaInfoImpl(formSchema, absPath)
}

/**
 * Returns information about [Schema]s included in this [formSchema] when traversing the tree following
 * [path].
 *
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 */
fun schemaInfo(formSchema: Schema<*>, path: String): Sequence<SchemaInfo<*>> {
    return schemaInfo(formSchema, AbsolutePath(path))
}

/**
 * Returns the deterministic [Schema] resolved by [path].
 *
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if [path] matches multiple [Schema]s.
 */
fun schema(formSchema: Schema<*>, path: Path): Schema<*> {
    val absPath = path.toAbsolutePath()
    return try {
        // validatePath already guarantees at least one match, so single() can only fail here with
        // IllegalArgumentException, meaning more than one schema matched.
        schemaInfo(formSchema, absPath).single().schema
    } catch (ex: IllegalArgumentException) {
        throw InvalidPathException(absPath, "Path matches more than one schema.")
    }
}

/**
 * Returns the deterministic [Schema] resolved by [path].
 *
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if [path] matches multiple [Schema]s.
 */
fun schema(formSchema: Schema<*>, path: String): Schema<*> {
    return schema(formSchema, AbsolutePath(path))
}

// Values
// ======

/**
 * Returns information about values included in [formSchema] when traversing the tree following
 * [path].
 *
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 */
fun <T> valueInfo(formSchema: Schema<T>, formValue: T, path: Path = AbsolutePath.MATCH_ALL): Flow<ValueInfo<*>> {
    val absPath = path.toAbsolutePath()
    validatePath(formSchema, absPath)
    return valueInfoImpl(formSchema, formValue, absPath)
}

/**
 * Returns information about values included in [formSchema] when traversing the tree following
 * [path].
 *
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 */
fun <T> valueInfo(formSchema: Schema<T>, formValue: T, path: String): Flow<ValueInfo<*>> {
    return valueInfo(formSchema, formValue, AbsolutePath(path))
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 */
suspend fun <T> has(formSchema: Schema<T>, formValue: T, path: Path): Boolean {
    // firstOrNull stops at the first value; an invalid schema path still throws rather than
    // returning false.
    return valueInfo(formSchema, formValue, path).firstOrNull() != null
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 */
suspend fun <T> has(formSchema: Schema<T>, formValue: T, path: String): Boolean {
    return has(formSchema, formValue, AbsolutePath(path))
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if [path] contains wildcards.
 */
suspend fun <T> get(formSchema: Schema<T>, formValue: T, path: Path): Any? {
    val absPath = path.toAbsolutePath()
    // Checked before validatePath so a wildcard path fails with this message even when it matches
    // schemas.
    if (absPath.hasAnyWildcard()) {
        throw InvalidPathException(absPath, "Path cannot contain wildcards.")
    }
    validatePath(formSchema, absPath)
    // Flow.single() throws NoSuchElementException when the schema exists but no value is present
    // at the path.
    return valueInfoImpl(formSchema, formValue, absPath).single().value
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if [path] contains wildcards.
 */
suspend fun <T> get(formSchema: Schema<T>, formValue: T, path: String): Any? {
    return get(formSchema, formValue, AbsolutePath(path))
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if [path] contains wildcards.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> getClone(formSchema: Schema<T>, formValue: T, path: Path): Any? {
    val absPath = path.toAbsolutePath()
    if (absPath.hasAnyWildcard()) {
        throw InvalidPathException(absPath, "Path cannot contain wildcards.")
    }
    validatePath(formSchema, absPath)
    val info = valueInfoImpl(formSchema, formValue, absPath).single() as ValueInfo<Any?>
    // Returns the schema's clone of the value instead of the value found in formValue.
    return info.schema.clone(info.value)
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if [path] contains wildcards.
 */
suspend fun <T> getClone(formSchema: Schema<T>, formValue: T, path: String): Any? {
    return getClone(formSchema, formValue, AbsolutePath(path))
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if this a `root` path (`/`).
 *
 */
suspend fun <T> set(formSchema: Schema<T>, formValue: T, path: Path, toSet: Any?) {
    val rawPath = path.toAbsolutePath()
    // A trailing recursive wildcard refers to the value at its parent path
    val absPath =
        if (rawPath.lastFragment is AbsolutePathFragment.RecursiveWildcard) rawPath.parent() else rawPath

    if (absPath.isRoot()) {
        throw InvalidPathException(absPath, "Cannot set root value.")
    }

    validatePath(formSchema, absPath)

    // Non-null because the root path was rejected above.
    val fragment = absPath.lastFragment!!
    val parentPath = absPath.parent()
    // The parent path may contain wildcards; the value is set on every matching parent, and no
    // events are emitted since the no-op bus is used.
    valueInfoImpl(formSchema, formValue, parentPath)
        .collect {
            it.setOnParent(fragment, toSet, SchemaEventsNoOpBus)
        }
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if this a `root` path (`/`).
 *
 */
suspend fun <T> set(formSchema: Schema<T>, formValue: T, path: String, toSet: Any?) {
    return set(formSchema, formValue, AbsolutePath(path), toSet)
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 */
suspend fun <T> reset(formSchema: Schema<T>, formValue: T, path: Path) {
    set(formSchema, formValue, path, INITIAL_VALUE)
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 */
suspend fun <T> reset(formSchema: Schema<T>, formValue: T, path: String) {
    // Delegates to set with INITIAL_VALUE, so a root path is rejected in the same way as set.
    reset(formSchema, formValue, AbsolutePath(path))
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if this a `root` path (`/`).
 *      * if a parent schema is not a collection schema.
 */
suspend fun <T> remove(formSchema: Schema<T>, formValue: T, path: Path) {
    val rawPath = path.toAbsolutePath()
    // A trailing recursive wildcard refers to the value at its parent path
    val absPath =
        if (rawPath.lastFragment is AbsolutePathFragment.RecursiveWildcard) rawPath.parent() else rawPath

    if (absPath.isRoot()) {
        throw InvalidPathException(absPath, "Cannot remove root value.")
    }

    validatePath(formSchema, absPath)

    val parentPath = absPath.parent()
    // A Sequence, so it is traversed twice: once to check all parents and again to remove.
    val parentSchemasInfo = schemaInfoImpl(formSchema, parentPath)
    // Every parent is checked before any removal, so a non-collection parent leaves formValue
    // unchanged.
    for ((parentSchema, _, parentQueriedPath) in parentSchemasInfo) {
        if (parentSchema !is CollectionSchema<*, *>) {
            throw InvalidPathException(absPath, "Schema at '$parentQueriedPath' is not a collection schema.")
        }
    }

    val fragment = absPath.lastFragment!!
    for (parentInfo in parentSchemasInfo) {
        // Uses each parent's queried path so removals target that concrete parent.
        valueInfoImpl(formSchema, formValue, parentInfo.queriedPath)
            .collect {
                it.removeFromParent(fragment, SchemaEventsNoOpBus)
            }
    }
}

/**
 * @throws [InvalidPathException]
 *      * if [path] is invalid according to this [formSchema].
 *      * if this a `root` path (`/`).
 *      * if a parent schema is not a collection schema.
 */
suspend fun <T> remove(formSchema: Schema<T>, formValue: T, path: String) {
    return remove(formSchema, formValue, AbsolutePath(path))
}

// Validation
// ==========

/**
 * Returns a cold flow of [LocatedValidationIssue]s.
 */
@Suppress("UNCHECKED_CAST")
fun <T> validate(
    formSchema: Schema<T>,
    formValue: T,
    path: Path,
    externalContexts: Map<String, Any?> = emptyMap()
): Flow<LocatedValidationIssue> {
    val absPath = path.toAbsolutePath()
    // The path and the schema's validations are checked when validate is called, not when the
    // returned flow is collected.
    validatePath(formSchema, absPath)
    validateSchemaValidations(formSchema)
    return flow {
        // Validations run one after another, in the order each matched value's schema declares
        // them, and their issues are emitted in that order.
        valueInfoImpl(formSchema, formValue, absPath).collect { valueInfo ->
            for (validation in valueInfo.schema.validations) {
                val issues =
                    runValidation(formSchema, formValue, externalContexts, validation as Validation<Any?>, valueInfo)
                emitAll(issues)
            }
        }
    }
}

fun <T> validate(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    externalContexts: Map<String, Any?> = emptyMap()
): Flow<LocatedValidationIssue> {
    return validate(formSchema, formValue, AbsolutePath(path), externalContexts)
}

fun <T> validate(
    formSchema: Schema<T>,
    formValue: T,
    externalContexts: Map<String, Any?> = emptyMap()
): Flow<LocatedValidationIssue> {
    return validate(formSchema, formValue, AbsolutePath.MATCH_ALL, externalContexts)
}

/**
 * Returns a cold flow of [LocatedValidationIssue]s.
 */
@Suppress("UNCHECKED_CAST")
fun <T> validateExternally(
    formSchema: Schema<T>,
    formValue: T,
    path: Path,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any?> = emptyMap(),
): Flow<LocatedValidationIssue> {
    val absPath = path.toAbsolutePath()
    validatePath(formSchema, absPath)
    validateExternalValidations(formSchema, externalValidations)
    return flow {
        for ((validatingPathLike, validations) in externalValidations) {
            // Keys of any type are turned into absolute paths here; validateExternalValidations
            // checks them against the schema.
            val validatingPath = validatingPathLike.toAbsolutePath()
            // Only external validations whose path lies within the requested path are run; others
            // are skipped.
            if (absPath.contains(validatingPath)) {
                valueInfoImpl(formSchema, formValue, validatingPath).collect { valueInfo ->
                    for (validation in validations) {
                        val issues = runValidation(
                            formSchema,
                            formValue,
                            externalContexts,
                            validation as Validation<Any?>,
                            valueInfo
                        )
                        emitAll(issues)
                    }
                }
            }
        }
    }
}

fun <T> validateExternally(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any?> = emptyMap(),
): Flow<LocatedValidationIssue> {
    return validateExternally(formSchema, formValue, AbsolutePath(path), externalValidations, externalContexts)
}

fun <T> validateExternally(
    formSchema: Schema<T>,
    formValue: T,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any?> = emptyMap(),
): Flow<LocatedValidationIssue> {
    return validateExternally(formSchema, formValue, AbsolutePath.MATCH_ALL, externalValidations, externalContexts)
}

private fun <T, TValidated> runValidation(
    formSchema: Schema<T>,
    formValue: T,
    externalContexts: Map<String, Any?>,
    validation: Validation<in TValidated>,
    valueInfo: ValueInfo<TValidated>,
): Flow<LocatedValidationIssue> {
    // Wraps any failure of the validation as a ValidationFailureException carrying the path and
    // the validation; a CancellationException is rethrown as it is, so the cancellation goes on.
    return flow {
        fun handleException(ex: Throwable): Nothing {
            throw if (ex is CancellationException) ex else ValidationFailureException(valueInfo.path, validation, ex)
        }

        // Dependencies are resolved relative to the validated value's own path, so each matched
        // value sees its own dependency values.
        val deps = computationDependenciesInfo(formSchema, formValue, valueInfo.path, validation.dependencies)
        val contexts = computationExternalContexts(validation, externalContexts)
        val validationCtx =
            ValidationContext(valueInfo.value, valueInfo.schema, valueInfo.path, valueInfo.schemaPath, deps, contexts)

        // validate() may throw while building its flow; this catch covers that case.
        val issues = try {
            with(validation) { validationCtx.validate() }
        } catch (ex: Throwable) {
            handleException(ex)
        }

        issues.catch { ex -> // This will handle the case when the `Flow` throws an exception.
            handleException(ex)
        }.collect { issue ->
            emit(LocatedValidationIssue(valueInfo.path, validation, issue))
        }
    }
}

/**
 * Returns `true` if validating the values resolved by [path] yields no errors.
 */
suspend fun <T> isValid(
    formSchema: Schema<T>,
    formValue: T,
    path: Path,
    externalContexts: Map<String, Any?> = emptyMap()
): Boolean {
    val issues = validate(formSchema, formValue, path, externalContexts)
    // The flow is cold, so every call runs all matching validations again.
    return issues.containsNoErrors()
}

/**
 * Returns `true` if validating the values resolved by [path] yields no errors.
 */
suspend fun <T> isValid(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    externalContexts: Map<String, Any?> = emptyMap()
): Boolean {
    return isValid(formSchema, formValue, AbsolutePath(path), externalContexts)
}

/**
 * Returns `true` if validating the whole form value yields no errors.
 */
suspend fun <T> isValid(
    formSchema: Schema<T>,
    formValue: T,
    externalContexts: Map<String, Any?> = emptyMap()
): Boolean {
    return isValid(formSchema, formValue, AbsolutePath.MATCH_ALL, externalContexts)
}

/**
 * Returns `true` if externally validating the values resolved by [path] yields no errors.
 */
suspend fun <T> isValidExternally(
    formSchema: Schema<T>,
    formValue: T,
    path: Path,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any?> = emptyMap()
): Boolean {
    val issues = validateExternally(formSchema, formValue, path, externalValidations, externalContexts)
    // The flow is cold, so every call runs the matching external validations again.
    return issues.containsNoErrors()
}

/**
 * Returns `true` if externally validating the values resolved by [path] yields no errors.
 */
suspend fun <T> isValidExternally(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any?> = emptyMap()
): Boolean {
    return isValidExternally(formSchema, formValue, AbsolutePath(path), externalValidations, externalContexts)
}

/**
 * Returns `true` if externally validating the whole form value yields no errors.
 */
suspend fun <T> isValidExternally(
    formSchema: Schema<T>,
    formValue: T,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any?> = emptyMap()
): Boolean {
    return isValidExternally(formSchema, formValue, AbsolutePath.MATCH_ALL, externalValidations, externalContexts)
}
