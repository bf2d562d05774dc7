/*
 * Validates every value state matching the path and hands all their issues to a caller-supplied
 * handler. For each state, validate runs only the validations with no cached issues and stores
 * each result by validation index. It then sets the validation status from whether any issue is a
 * failure. When anything changed, updateValidationState emits the events and records counter
 * changes in descendantsDisplayingIssuesToUpdate. runValidation builds a ValidationContext and
 * runs a plain or a stateful validation, creating a stateful validation's deferred state on first
 * use.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.DisplayStatus
import tech.elrator.kform.FormManager
import tech.elrator.kform.LocatedValidationFailure
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.Path
import tech.elrator.kform.Schema
import tech.elrator.kform.StateEvent
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationFailure
import tech.elrator.kform.ValidationIssueSeverity
import tech.elrator.kform.ValidationStatus
import tech.elrator.kform.ValueStateInfo
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessExternalContext
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessStatefulValidationDeferredState
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl
import tech.elrator.kform.internal.computationExternalContexts

/**
 * Validates the values at [path], running only the validations without a cached result, and passes
 * the issues of those values (validation issues, then external ones) to [issuesHandler].
 */
internal class ValidateAction<TResult>(
    formManager: FormManager,
    private val path: AbsolutePath,
    private val issuesHandler: suspend (Flow<LocatedValidationIssue>) -> TResult,
) : ValueStateAction<TResult>(formManager) {
    /**
     * Validation results and stateful deferred states are written; external contexts are read to
     * build each validation's context.
     */
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessValidationState(ActionAccessType.Write),
        AccessStatefulValidationDeferredState(ActionAccessType.Write),
        AccessExternalContext(ActionAccessType.Read),
        AccessIsTouched(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Read),
    )

    /** The validated values and the values their validations depend on. */
    override val accessedPaths: Set<AbsolutePath> = buildSet {
        // The queried path with Path.DESCENDANTS appended, covering the validated values.
        add(path + Path.DESCENDANTS)
        for (info in schemaInfo(path)) {
            for (validation in info.schema.validations) {
                // Each dependency is resolved against the queried path of the schema that declares
                // the validation.
                validation.dependencies.values.forEach { add(info.queriedPath.resolve(it.path)) }
            }
        }
    }

    override fun toString() = "Validate($path)"

    override suspend fun runValueState(): TResult {
        val issues = mutableListOf<LocatedValidationIssue>()
        // A value without a state is skipped and adds no issues.
        valueStateInfo(path).collect { info ->
            val state = info.state as StateImpl? ?: return@collect
            validate(info, state)
            // Issues are appended state by state, in the order the values are visited.
            issues += state.issues()
        }
        // The issues are collected before the handler runs, so it may be slow or not collect at all.
        return issuesHandler(issues.asFlow())
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun validate(info: ValueStateInfo<*>, state: StateImpl) {
        val oldLocalStatus = state.localDisplayStatus()
        val oldStatus = state.displayStatus()
        val oldValidationStatus = state.validationStatus
        var validated = false
        var nextStatefulValidationIndex = 0
        // Stateful validations get their own numbering, counted before the cache check so the
        // indices stay aligned when cached ones are skipped. E.g. with [plain, stateful, plain,
        // stateful], the stateful ones get 0 and 1 and the plain ones get -1.
        info.schema.validations.forEachIndexed { i, validation ->
            val statefulValidationIndex = if (validation is StatefulValidation<*, *>) nextStatefulValidationIndex++ else -1
            // A cached result is reused and that validation is not rerun.
            if (state.getCachedIssues(i) != null) return@forEachIndexed
            state.setCachedIssues(i, runValidation(info, state, validation as Validation<Any?>, statefulValidationIndex))
            validated = true
        }
        // The !! holds because every index either already had cached issues or was filled by the
        // loop above.
        val cachedIssues = info.schema.validations.indices.flatMap { state.getCachedIssues(it)!! }
        // A single failure issue, meaning a validation threw, makes the whole state
        // ValidatedExceptionally.
        state.validationStatus =
            if (cachedIssues.any { it is LocatedValidationFailure }) ValidationStatus.ValidatedExceptionally
            else ValidationStatus.Validated
        // Values validated before keep quiet, so repeated validations emit no events.
        if (validated || state.validationStatus != oldValidationStatus) {
            // validationStatusChanged is passed as true also when only new issues were computed,
            // so a ValidationChange is emitted in both cases.
            updateValidationState(
                formManager = formManager,
                schema = info.schema,
                path = info.path,
                state = state,
                oldLocalStatus = oldLocalStatus,
                oldStatus = oldStatus,
                descendantsDisplayingIssuesToUpdate = descendantsDisplayingIssuesToUpdate,
                validationStatusChanged = true,
            )
        }
    }

    /** Issues of one validation; a validation that throws gives a [ValidationFailure]. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun runValidation(
        info: ValueStateInfo<*>,
        state: StateImpl,
        validation: Validation<Any?>,
        statefulValidationIndex: Int,
    ): List<LocatedValidationIssue> {
        // Built for each run from the value, its schema and paths, the dependency info for this
        // path, and the external contexts the validation needs.
        val context = ValidationContext(
            info.value,
            info.schema,
            info.path,
            info.schemaPath,
            dependenciesInfo(info.path, validation),
            computationExternalContexts(validation, formManager.externalContexts),
        )
        // Any throwable, including one from creating or awaiting a stateful state, is turned into
        // a single failure issue below.
        return try {
            val issues = if (validation is StatefulValidation<*, *>) {
                validation as StatefulValidation<Any?, Any?>
                // The state is created on first validation and then kept up to date by the observers.
                val deferredState = state.getStatefulValidationDeferredState(statefulValidationIndex)
                    ?: CompletableDeferred(with(validation) { context.initState() }).also {
                        // Stored before awaiting, so later state updates and validations of this
                        // state use the same deferred.
                        state.setStatefulValidationDeferredState(statefulValidationIndex, it)
                    }
                // Awaits the latest state, which an observer update may still be computing.
                with(validation) { context.validateFromState(deferredState.await()) }
            } else {
                with(validation) { context.validate() }
            }
            // toList() collects the validation's flow of issues, each located at this path with
            // this validation.
            issues.map { LocatedValidationIssue(info.path, validation, it) }.toList()
        } catch (e: Throwable) {
            // Only the cancellation of this action propagates; a validation's own (e.g. a timeout)
            // is a failure like any other.
            if (e is CancellationException) currentCoroutineContext().ensureActive()
            FormManager.logger.debug { "At '${info.path}': Validation '$validation' failed ($e)" }
            // This one failure issue stands in place of all issues the validation would have
            // produced.
            listOf(LocatedValidationIssue(info.path, validation, ValidationFailure.of(validation, e)))
        }
    }

    companion object {
        /**
         * Emits the changes of a state whose validation status or issues may have changed: its
         * [StateEvent.ValidationChange] when [validationStatusChanged], its display change, and
         * records the change of the issues it displays for its ancestors' counters.
         */
        suspend fun updateValidationState(
            formManager: FormManager,
            schema: Schema<*>,
            path: AbsolutePath,
            state: StateImpl,
            oldLocalStatus: DisplayStatus,
            oldStatus: DisplayStatus,
            descendantsDisplayingIssuesToUpdate: MutableMap<AbsolutePath, DescendantsDisplayingIssuesToUpdate>,
            validationStatusChanged: Boolean,
        ) {
            if (validationStatusChanged) {
                // The event carries the full current issue list along with the new status.
                formManager.eventsBus.emit(StateEvent.ValidationChange(state.validationStatus, state.issues(), path, schema))
            }
            val newLocalStatus = state.localDisplayStatus()
            // A change in local status moves this state between severity counts at the parent; the
            // root has no parent. E.g. Warning to Error records -1 Warning and +1 Error, and Valid
            // to Error only +1 Error.
            if (newLocalStatus != oldLocalStatus && !path.isRoot()) {
                oldLocalStatus.severity()?.let {
                    ValueStateAction.updateDescendantsDisplayingIssues(descendantsDisplayingIssuesToUpdate, path.parent(), it, -1)
                }
                newLocalStatus.severity()?.let {
                    ValueStateAction.updateDescendantsDisplayingIssues(descendantsDisplayingIssuesToUpdate, path.parent(), it, 1)
                }
            }
            val newStatus = state.displayStatus()
            // Compared separately from the local status, and only this comparison emits a
            // DisplayChange.
            if (newStatus != oldStatus) {
                formManager.eventsBus.emit(StateEvent.DisplayChange(newStatus, path, schema))
            }
        }

        private fun DisplayStatus.severity(): ValidationIssueSeverity? = when (this) {
            DisplayStatus.Error -> ValidationIssueSeverity.Error
            DisplayStatus.Warning -> ValidationIssueSeverity.Warning
            // Valid maps to null, so no counter is changed for it.
            DisplayStatus.Valid -> null
        }
    }
}
