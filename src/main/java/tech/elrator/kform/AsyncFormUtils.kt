@file:JvmName("AsyncFormUtils")

package tech.elrator.kform

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.future.future

/**
 * This file contains asynchronous wrappers around the functions provided by [FormUtils].
 */

/**
 * Asynchronous wrapper for [FormUtils.valueInfo].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 * @return a [CompletableFuture] which will yield a [List] of [ValueInfo] objects.
 */
@JvmOverloads
@JvmName("valueInfo")
fun <T> valueInfoAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: Path = AbsolutePath.MATCH_ALL,
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<List<ValueInfo<*>>> =
    coroutineScope.future {
        // The flow from FormUtils.valueInfo is collected into a List because a CompletableFuture
        // cannot stream, so the future completes only after the last item is emitted. If
        // collection throws part-way, the future completes exceptionally and the items gathered so
        // far are dropped. With the default GlobalScope the work is tied to no caller lifecycle,
        // so only cancelling the returned future stops it.
        valueInfo(formSchema, formValue, path).toList()
    }

/**
 * String-variant of the asynchronous [valueInfoAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 * @return a [CompletableFuture] which will yield a [List] of [ValueInfo] objects.
 */
@JvmOverloads
@JvmName("valueInfo")
fun <T> valueInfoAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<List<ValueInfo<*>>> =
    valueInfoAsync(formSchema, formValue, AbsolutePath(path), coroutineScope)

/**
 * Asynchronous wrapper for [FormUtils.has].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("has")
fun <T> hasAsync(formSchema: Schema<T>, formValue: T, path: Path, coroutineScope: CoroutineScope = GlobalScope) =
    coroutineScope.future {
        // An exception thrown here completes the future exceptionally instead of reaching the
        // caller. In the String overload, AbsolutePath(path) is built before the coroutine starts,
        // so if it throws, it throws on the calling thread and no future is returned.
        has(formSchema, formValue, path)
    }

/**
 * String-variant of the asynchronous [hasAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("has")
fun <T> hasAsync(formSchema: Schema<T>, formValue: T, path: String, coroutineScope: CoroutineScope = GlobalScope) =
    hasAsync(formSchema, formValue, AbsolutePath(path), coroutineScope)

/**
 * Asynchronous wrapper for [FormUtils.get].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("get")
fun <T> getAsync(formSchema: Schema<T>, formValue: T, path: Path, coroutineScope: CoroutineScope = GlobalScope) =
    coroutineScope.future {
        // This overload declares no return type, so the future's value type is inferred from
        // FormUtils.get. Changing that return type changes the signature seen from Java as well.
        get(formSchema, formValue, path)
    }

/**
 * String-variant of the asynchronous [getAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("get")
fun <T> getAsync(formSchema: Schema<T>, formValue: T, path: String, coroutineScope: CoroutineScope = GlobalScope) =
    getAsync(formSchema, formValue, AbsolutePath(path), coroutineScope)

/**
 * Asynchronous wrapper for [FormUtils.getClone].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("getClone")
fun <T> getCloneAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: Path = AbsolutePath.ROOT,
    coroutineScope: CoroutineScope = GlobalScope
) = coroutineScope.future {
    // path defaults to AbsolutePath.ROOT here, not MATCH_ALL as in valueInfoAsync, so calling
    // without a path targets the root value.
    getClone(formSchema, formValue, path)
}

/**
 * String-variant of the asynchronous [getCloneAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("getClone")
fun <T> getCloneAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    coroutineScope: CoroutineScope = GlobalScope
) = getCloneAsync(formSchema, formValue, AbsolutePath(path), coroutineScope)

/**
 * Asynchronous wrapper for [FormUtils.set].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("set")
fun <T> setAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: Path,
    toSet: Any?,
    coroutineScope: CoroutineScope = GlobalScope
) = coroutineScope.future {
    // formValue and toSet are captured by reference and read when the coroutine runs, which may be
    // on another thread after setAsync has returned. Changing either from the caller before the
    // future completes races with this call.
    set(formSchema, formValue, path, toSet)
}

/**
 * String-variant of the asynchronous [setAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("set")
fun <T> setAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    toSet: Any?,
    coroutineScope: CoroutineScope = GlobalScope
) = setAsync(formSchema, formValue, AbsolutePath(path), toSet, coroutineScope)

/**
 * Asynchronous wrapper for [FormUtils.reset].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("reset")
fun <T> resetAsync(formSchema: Schema<T>, formValue: T, path: Path, coroutineScope: CoroutineScope = GlobalScope) =
    coroutineScope.future {
        // As with setAsync, formValue is read when the coroutine runs, not when resetAsync is
        // called.
        reset(formSchema, formValue, path)
    }

/**
 * String-variant of the asynchronous [resetAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("reset")
fun <T> resetAsync(formSchema: Schema<T>, formValue: T, path: String, coroutineScope: CoroutineScope = GlobalScope) =
    resetAsync(formSchema, formValue, AbsolutePath(path), coroutineScope)

/**
 * Asynchronous wrapper for [FormUtils.remove].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("remove")
fun <T> removeAsync(formSchema: Schema<T>, formValue: T, path: Path, coroutineScope: CoroutineScope = GlobalScope) =
    coroutineScope.future {
        // The same capture rule as setAsync applies: other code should leave formValue unchanged
        // until the future completes.
        remove(formSchema, formValue, path)
    }

/**
 * String-variant of the asynchronous [removeAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("remove")
fun <T> removeAsync(formSchema: Schema<T>, formValue: T, path: String, coroutineScope: CoroutineScope = GlobalScope) =
    removeAsync(formSchema, formValue, AbsolutePath(path), coroutineScope)

/**
 * Asynchronous wrapper for [FormUtils.validate].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("validate")
fun <T> validateAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: Path,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<List<LocatedValidationIssue>> =
    coroutineScope.future {
        // As with valueInfoAsync, the issues are collected in full before the future completes.
        // The list is empty when no issue is emitted, and nothing is visible to the caller until
        // validation of everything matching path has finished.
        validate(formSchema, formValue, path, externalContexts).toList()
    }

/**
 * String-variant of the asynchronous [validateAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("validate")
fun <T> validateAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<List<LocatedValidationIssue>> =
    validateAsync(formSchema, formValue, AbsolutePath(path), externalContexts, coroutineScope)

/**
 * Asynchronous version of [validateAsync], which runs validations on the entire form value.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("validate")
fun <T> validateAsync(
    formSchema: Schema<T>,
    formValue: T,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<List<LocatedValidationIssue>> =
    validateAsync(formSchema, formValue, AbsolutePath.MATCH_ALL, externalContexts, coroutineScope)

/**
 * Asynchronous wrapper for [FormUtils.validateExternally].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("validateExternally")
fun <T> validateExternallyAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: Path,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<List<LocatedValidationIssue>> =
    coroutineScope.future {
        // externalValidations and externalContexts are handed on as given, with no copy taken
        // here, so they should stay unmodified until the future completes. Issues are collected
        // into a List as in validateAsync.
        validateExternally(formSchema, formValue, path, externalValidations, externalContexts).toList()
    }

/**
 * String-variant of the asynchronous [validateExternallyAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("validateExternally")
fun <T> validateExternallyAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<List<LocatedValidationIssue>> =
    validateExternallyAsync(formSchema, formValue, AbsolutePath(path), externalValidations, externalContexts, coroutineScope)

/**
 * Asynchronous version of [validateExternallyAsync], which runs validations on the entire form value.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("validateExternally")
fun <T> validateExternallyAsync(
    formSchema: Schema<T>,
    formValue: T,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<List<LocatedValidationIssue>> =
    validateExternallyAsync(
        formSchema,
        formValue,
        AbsolutePath.MATCH_ALL,
        externalValidations,
        externalContexts,
        coroutineScope
    )

/**
 * Asynchronous wrapper for [FormUtils.isValid].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("isValid")
fun <T> isValidAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: Path,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<Boolean> =
    coroutineScope.future {
        // Unlike validateAsync there is no toList here: the future carries the single Boolean from
        // FormUtils.isValid, so a caller cannot see which issues made it false.
        isValid(formSchema, formValue, path, externalContexts)
    }

/**
 * String-variant of the asynchronous [isValidAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("isValid")
fun <T> isValidAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<Boolean> =
    isValidAsync(formSchema, formValue, AbsolutePath(path), externalContexts, coroutineScope)

/**
 * Asynchronous version of [isValidAsync], which checks whether the entire form value is valid.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("isValid")
fun <T> isValidAsync(
    formSchema: Schema<T>,
    formValue: T,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<Boolean> =
    isValidAsync(formSchema, formValue, AbsolutePath.MATCH_ALL, externalContexts, coroutineScope)

/**
 * Asynchronous wrapper for [FormUtils.isValidExternally].
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("isValidExternally")
fun <T> isValidExternallyAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: Path,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<Boolean> =
    coroutineScope.future {
        // Same shape as isValidAsync with externalValidations added. Cancelling the returned
        // future cancels this coroutine, since the future is bound to it.
        isValidExternally(formSchema, formValue, path, externalValidations, externalContexts)
    }

/**
 * String-variant of the asynchronous [isValidExternallyAsync] wrapper above.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("isValidExternally")
fun <T> isValidExternallyAsync(
    formSchema: Schema<T>,
    formValue: T,
    path: String,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<Boolean> =
    isValidExternallyAsync(formSchema, formValue, AbsolutePath(path), externalValidations, externalContexts, coroutineScope)

/**
 * Asynchronous version of [isValidExternallyAsync], which checks whether the entire form value is valid.
 * @param [coroutineScope] the [CoroutineScope] used for provisioning coroutines (defaults to [GlobalScope]).
 */
@JvmOverloads
@JvmName("isValidExternally")
fun <T> isValidExternallyAsync(
    formSchema: Schema<T>,
    formValue: T,
    externalValidations: Map<Any, Iterable<Validation<*>>>,
    externalContexts: Map<String, Any> = mapOf(),
    coroutineScope: CoroutineScope = GlobalScope
): CompletableFuture<Boolean> =
    isValidExternallyAsync(
        formSchema,
        formValue,
        AbsolutePath.MATCH_ALL,
        externalValidations,
        externalContexts,
        coroutineScope
    )
