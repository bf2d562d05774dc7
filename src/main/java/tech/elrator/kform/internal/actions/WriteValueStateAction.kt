/*
 * Base for form actions that write the value tree. A subclass does its write in
 * runWriteValueState, and each schema event raised during that write is routed through
 * handleSchemaEvent. That handler creates, invalidates or destroys per-path state, then emits the
 * event on the form's bus. While events are handled, five private collections gather the
 * validations, computed values and external issues that depend on the written paths. Only after
 * the subclass returns does runValueState turn each non-empty collection into a follow-up action,
 * so every event must be raised inside runWriteValueState to be seen.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.CollectionSchema
import tech.elrator.kform.CollectionState
import tech.elrator.kform.DisplayStatus
import tech.elrator.kform.FormManager
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.ParentSchema
import tech.elrator.kform.ParentState
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaEventsBus
import tech.elrator.kform.StatefulComputedValue
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.ValidationStatus
import tech.elrator.kform.ValueEvent
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessStatefulValidationDeferredState
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.CollectionStateImpl
import tech.elrator.kform.internal.INITIAL_VALUE
import tech.elrator.kform.internal.ParentStateImpl
import tech.elrator.kform.internal.SchemaEventsCallbackBus
import tech.elrator.kform.internal.StateImpl
import tech.elrator.kform.internal.UNINITIALIZED
import tech.elrator.kform.internal.withoutDescendants
import tech.elrator.kform.schemas.ComputedSchema
import tech.elrator.kform.validations.MatchesStatefulComputedValue

/**
 * T is the result type returned by runWriteValueState and passed back unchanged by runValueState.
 */
internal abstract class WriteValueStateAction<T>(formManager: FormManager): ValueStateAction<T>(formManager) {
    /**
     * Declares what this action touches: it writes the value-state tree and validation state, and
     * only reads stateful validation deferred state, touched flags and descendant issue counts.
     */
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Write),
        AccessValidationState(ActionAccessType.Write),
        AccessStatefulValidationDeferredState(ActionAccessType.Read),
        AccessIsTouched(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Read),
    )

    /**
     * Kept as a set so that one validation hit by several events in the same write is queued once,
     * provided the entries compare equal.
     */
    private val _validationsToInvalidate = mutableSetOf<ValidationToInvalidate>()
    public val validationsToInvalidate: Set<ValidationToInvalidate> get() = _validationsToInvalidate
    private val _statefulValidationsToUpdate = mutableSetOf<StatefulValidationToUpdate>()
    public val statefulValidationsToUpdate: Set<StatefulValidationToUpdate> get() = _statefulValidationsToUpdate
    /**
     * Kept as a list rather than a set, so issues gathered from separate paths are all kept,
     * duplicates included.
     */
    private val _externalIssuesToRemove = mutableListOf<LocatedValidationIssue>()
    public val externalIssuesToRemove: List<LocatedValidationIssue> get() = _externalIssuesToRemove
    private val _computedValuesToUpdate = mutableSetOf<AbsolutePath>()
    public val computedValuesToUpdate: Set<AbsolutePath> get() = _computedValuesToUpdate
    private val _statefulComputedValuesToUpdate = mutableSetOf<StatefulComputedValueToUpdate>()
    public val statefulComputedValuesToUpdate: Set<StatefulComputedValueToUpdate> get() = _statefulComputedValuesToUpdate

    /**
     * The subclass write runs first and fills the collections through schema events. Follow-up
     * actions are then scheduled in a fixed order: stateful validations, invalidations, stateful
     * computed values, computed values and external issue removal. A collection that stayed empty
     * schedules nothing.
     */
    final override suspend fun runValueState(): T {
        val result = runWriteValueState()

        if (statefulValidationsToUpdate.isNotEmpty()) {
            val action =
                UpdateStatefulValidationsStateAction(
                    formManager,
                    statefulValidationsToUpdate,
                )
            formManager.scheduleAction(action)
        }

        if (validationsToInvalidate.isNotEmpty()) {
            formManager.scheduleAction(
                InvalidateValidationsAction(
                    formManager,
                    validationsToInvalidate,
                )
            )
        }

        if (statefulComputedValuesToUpdate.isNotEmpty()) {
            formManager.scheduleAction(
                UpdateStatefulComputedValuesStateAction(
                    formManager,
                    statefulComputedValuesToUpdate,
                )
            )
        }

        if (computedValuesToUpdate.isNotEmpty()) {
            formManager.scheduleAction(
                ComputeValuesAction(
                    formManager,
                    this@WriteValueStateAction.computedValuesToUpdate,
                ),
            )
        }

        if (externalIssuesToRemove.isNotEmpty()) {
            formManager.scheduleAction(
                RemoveDependingExternalIssuesAction(
                    formManager,
                    externalIssuesToRemove,
                ),
            )
        }

        return result
    }

    /**
     * Subclasses perform the actual write here and should raise value changes through
     * withSchemaEventsBus or setOnParent so that dependents are collected.
     */
    abstract suspend fun runWriteValueState(): T

    /**
     * Each call builds a fresh callback bus, so every event the schema code reports during fn is
     * handled by this action's handleSchemaEvent.
     */
    protected suspend fun <TResult> withSchemaEventsBus(fn: suspend (SchemaEventsBus) -> TResult): TResult {
        return fn(SchemaEventsCallbackBus(::handleSchemaEvent))
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun handleSchemaEvent(event: ValueEvent<*>) {
        FormManager.logger.trace { "Handling schema event: $event" }
        // The casts widen the type arguments to Any? so each handler can be written once. The five
        // branches cover every ValueEvent subtype handled here.
        when (event) {
            is ValueEvent.Init -> handleSchemaInitEvent(event as ValueEvent.Init<Any?>)
            is ValueEvent.Change -> handleSchemaChangeEvent(event as ValueEvent.Change<Any?>)
            is ValueEvent.Destroy -> handleSchemaDestroyEvent(event as ValueEvent.Destroy<Any?>)
            is ValueEvent.Add<*, *> -> handleSchemaAddEvent(event as ValueEvent.Add<Any?, Any?>)
            is ValueEvent.Remove<*, *> -> handleSchemaRemoveEvent(event as ValueEvent.Remove<Any?, Any?>)
        }
    }

    /**
     * With a null parentPath the root value itself is written. Otherwise toSet is written under
     * fragment inside each value matched by parentPath.
     */
    @Suppress("UNCHECKED_CAST")
    protected suspend fun setOnParent(
        parentPath: AbsolutePath?,
        fragment: AbsolutePathFragment?,
        toSet: Any?,
    ) {
        if (parentPath == null) {
            withSchemaEventsBus { eventsBus ->
                val formSchema = formManager.formSchema as Schema<Any?>
                val valueToSet =
                    when {
                        // INITIAL_VALUE is matched by identity and resolved here for the root;
                        // below the root, setOnParent resolves it for each child.
                        toSet === INITIAL_VALUE -> formSchema.initialValue
                        else -> toSet
                    }
                // UNINITIALIZED is compared by identity. The first root write therefore runs init,
                // and any later one runs change against the current form value. Both pass
                // setFormValueForParent to store the new root value.
                if (formManager.formValue === UNINITIALIZED) {
                    formSchema.init(
                        AbsolutePath.ROOT,
                        valueToSet,
                        eventsBus,
                        { setFormValueForParent(it) },
                    )
                } else {
                    formSchema.change(
                        AbsolutePath.ROOT,
                        formManager.formValue,
                        valueToSet,
                        eventsBus,
                        { setFormValueForParent(it) },
                    )
                }
            }
        } else {
            // A child write needs the key under which to store the value in its parent.
            if (fragment == null) {
                throw IllegalStateException("Fragment cannot be null when [parentPath] is not null.")
            }
            // valueInfo may yield several values, for example when parentPath contains wildcards,
            // and each one gets its own bus and writeParentValue call.
            valueInfo(parentPath).collect { info ->
                withSchemaEventsBus { eventsBus ->
                    eventsBus.writeParentValue(info, fragment, toSet)
                }
            }
        }
    }

    /**
     * Returns the state at path, creating it and any missing ancestor states on the way. Recursion
     * runs up to the root first, so a parent state always exists before a child is attached. Below
     * the root, the last fragment must be an Id and schemaInfo must give exactly one parent
     * schema. An existing state is returned as is, never replaced.
     */
    private fun initState(
        path: AbsolutePath,
        schema: Schema<*>,
    ): StateImpl {
        val parentState: ParentState?
        val fragment: AbsolutePathFragment.Id?

        var state: StateImpl? =
            if (path == AbsolutePath.ROOT) {
                parentState = null
                fragment = null
                formManager.formState
            } else {
                val parentPath = path.parent()
                parentState = initState(
                    path = parentPath,
                    schema = schemaInfo(parentPath).single().schema,
                ) as ParentState
                fragment = (path.lastFragment as AbsolutePathFragment.Id)
                // Reads the child slot that already exists, if any, so that repeated init events
                // reuse it.
                parentState.childrenStates(path, fragment).singleOrNull()?.state
            } as StateImpl?
        if (state == null) {
            // Counts are taken from the schema's validation list. For example, validations
            // [stateful, plain, MatchesStatefulComputedValue] give nValidations 3 and
            // nStatefulValidations 2.
            val nValidations = schema.validations.size
            val nStatefulValidations = schema.validations.count { it is StatefulValidation<*, *> || it is MatchesStatefulComputedValue }
            // CollectionSchema is tested before ParentSchema, so a schema matching both gets a
            // CollectionStateImpl.
            state =
                when (schema) {
                    is CollectionSchema<*, *> ->
                        CollectionStateImpl(
                            schema.childrenStatesContainer(),
                            nValidations = nValidations,
                            nStatefulValidations = nStatefulValidations,
                        )
                    is ParentSchema<*> ->
                        ParentStateImpl(
                            schema.childrenStatesContainer(),
                            nValidations = nValidations,
                            nStatefulValidations = nStatefulValidations,
                        )
                    else -> StateImpl(nValidations = nValidations, nStatefulValidations = nStatefulValidations)
                }
            // The new state is stored on the form for the root, or in the parent's slot for the
            // child's fragment.
            if (path == AbsolutePath.ROOT) {
                formManager.formState = state
            } else {
                parentState!!.setState(fragment!!, state)
            }
        }
        return state
    }

    /**
     * Destroys the state at path and at every descendant matched by the recursive wildcard,
     * skipping paths with no state. Along the way it counts how many of them were showing a local
     * error or warning.
     */
    @Suppress("UNCHECKED_CAST")
    private fun destroyState(path: AbsolutePath) {
        var destroyedDisplayingLocalError = 0
        var destroyedDisplayingLocalWarning = 0
        stateInfo(path.plus(AbsolutePathFragment.RecursiveWildcard)).forEach { info ->
            val state = info.state as StateImpl? ?: return@forEach
            when (state.localDisplayStatus()) {
                DisplayStatus.Error -> destroyedDisplayingLocalError++
                DisplayStatus.Warning -> destroyedDisplayingLocalWarning++
                else -> Unit
            }
            state.destroy()
            // This counter advances only for StatefulValidation entries, even when the deferred
            // state is null, so it follows each validation's position among the stateful ones.
            var statefulValidationIndex = 0
            info.schema.validations.forEach { validation ->
                if (validation is StatefulValidation<*, *>) {
                    // This return skips only the current validation, because it leaves the inner
                    // forEach.
                    val deferredState = state.getStatefulValidationDeferredState(statefulValidationIndex++) ?: return@forEach
                    // Tearing down a deferred state is launched on the form scope and is not
                    // awaited by this action.
                    formManager.scope.launch(
                        CoroutineName("Destroy stateful validation state"),
                        block = { destroyValidationState(deferredState, validation, info.path) },
                    )
                }
            }
            val schema = info.schema
            if (schema is ComputedSchema && schema.computedValue is StatefulComputedValue<*, *>) {
                val computedValue = schema.computedValue as StatefulComputedValue<Any?, Any?>
                // This return leaves the outer lambda for this state, which ends its handling
                // since nothing follows.
                val deferredState = state.statefulComputedValueDeferredState ?: return@forEach
                formManager.scope.launch(
                    CoroutineName("Destroy stateful computed value state"),
                    block = { destroyComputedValueState(deferredState, computedValue, info.path) },
                )
            }
        }
        // The destroyed states no longer show issues, so their counts are subtracted from the
        // ancestors, starting at the parent. For example, a subtree with 2 error states and 1
        // warning state passes -2 and -1. The root has no parent to update.
        if ((destroyedDisplayingLocalError != 0 || destroyedDisplayingLocalWarning != 0) &&
            path != AbsolutePath.ROOT
        ) {
            updateDescendantsDisplayingIssues(
                descendantsDisplayingIssuesToUpdate = descendantsDisplayingIssuesToUpdate,
                path = path.parent(),
                displayingErrors = -destroyedDisplayingLocalError,
                displayingWarnings = -destroyedDisplayingLocalWarning,
            )
        }
    }

    /**
     * Drops cached and external issues at path and marks a validated state as Unvalidated. It then
     * lets ValidateAction recompute display state from the statuses captured before the change.
     */
    private suspend fun invalidateLocalValidations(path: AbsolutePath) {
        val info = stateInfo(path).single()
        val state = info.state as StateImpl
        val schema = info.schema
        val wasValidated =
            state.validationStatus == ValidationStatus.Validated ||
                state.validationStatus == ValidationStatus.ValidatedExceptionally
        // The old statuses must be read before the issues are cleared, since updateValidationState
        // compares them to the new ones.
        val oldLocalDisplayStatus = state.localDisplayStatus()
        val oldDisplayStatus = state.displayStatus()
        state.removeCachedIssues()
        val removedExternalIssues = state.removeExternalIssues()
        if (removedExternalIssues.isNotEmpty()) {
            // Dependency records of the dropped external issues are removed with them.
            formManager.externalIssuesDependencies.removeDependenciesOfExternalIssues(removedExternalIssues)
        }
        if (wasValidated) {
            state.validationStatus = ValidationStatus.Unvalidated
        }
        ValidateAction.updateValidationState(
            formManager = formManager,
            schema = schema,
            path = path,
            state = state,
            oldLocalStatus = oldLocalDisplayStatus,
            oldStatus = oldDisplayStatus,
            descendantsDisplayingIssuesToUpdate = descendantsDisplayingIssuesToUpdate,
            validationStatusChanged = wasValidated || removedExternalIssues.isNotEmpty(),
        )
    }

    private fun updateValidationsToInvalidate(path: AbsolutePath) {
        formManager.validationDependencies.entries(path).forEach { (dependedPath, dependencyInfo) ->
            val mappedDependedPath = AbsolutePath(
                dependedPath.withoutDescendants().fragments.mapIndexed { index, fragment ->
                    if (fragment is AbsolutePathFragment.Wildcard) {
                        path[index]
                    } else {
                        fragment
                    }
                }
            )
            _validationsToInvalidate.add(
                ValidationToInvalidate(
                    validationPath = mappedDependedPath.resolve(dependencyInfo.path),
                    validation = dependencyInfo.validation,
                    validationIndex = dependencyInfo.validationIndex,
                )
            )
        }
    }

    /**
     * A computed value whose own schema raised the event is recomputed itself. Its dependents are
     * mapped the same way as validations are in updateValidationsToInvalidate.
     */
    private fun updateComputedValuesToUpdate(event: ValueEvent<*>) {
        if (event.schema is ComputedSchema) {
            _computedValuesToUpdate.add(event.path)
        }
        formManager.computedValueDependencies.entries(event.path).forEach { (dependedPath, dependencyInfo) ->
            val mappedDependedPath = AbsolutePath(
                dependedPath.withoutDescendants().fragments.mapIndexed { index, fragment ->
                    if (fragment is AbsolutePathFragment.Wildcard) {
                        event.path[index]
                    } else {
                        fragment
                    }
                }
            )
            _computedValuesToUpdate.add(mappedDependedPath.resolve(dependencyInfo.path))
        }
    }

    /**
     * The dependency records are removed from the form right away. The issues themselves are only
     * listed here, for the removal action scheduled later.
     */
    private suspend fun updateExternalIssuesToRemove(path: AbsolutePath) {
        _externalIssuesToRemove.addAll(formManager.externalIssuesDependencies.getAndRemoveExternalIssuesDependentOnPath(path))
    }

    @Suppress("UNCHECKED_CAST")
    private fun updateStatefulValidationsToUpdate(event: ValueEvent<*>) {
        formManager.validationObservedDependencies.get(event.path).forEach { info ->
            val (observingPath, validation, validationIndex, statefulValidationIndex, toObserveIndex) = info
            val resolvedObservingPath = event.path.resolve(observingPath)
            if (event.path == resolvedObservingPath &&
                (event is ValueEvent.Init<*> || event is ValueEvent.Destroy<*>)
            ) {
                // Init and destroy events of the observing value itself are ignored
                return@forEach
            }
            _statefulValidationsToUpdate.add(
                StatefulValidationToUpdate(
                    validationPath = resolvedObservingPath,
                    validation = validation as StatefulValidation<Any?, Any?>,
                    validationIndex = validationIndex,
                    statefulValidationIndex = statefulValidationIndex,
                    valueToObserveIndex = toObserveIndex,
                    valueEvent = event as ValueEvent<Any?>,
                )
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun updateStatefulComputedValuesToUpdate(event: ValueEvent<*>) {
        formManager.computedValueObservedDependencies.get(event.path).forEach { info ->
            val (observingPath, computedValue, toObserveIndex) = info
            val resolvedObservingPath = event.path.resolve(observingPath)
            if (event.path == resolvedObservingPath &&
                (event is ValueEvent.Init<*> || event is ValueEvent.Destroy<*>)
            ) {
                // Init and destroy events of the observing value itself are ignored
                return@forEach
            }
            _statefulComputedValuesToUpdate.add(
                StatefulComputedValueToUpdate(
                    computedValuePath = resolvedObservingPath,
                    statefulComputedValue = computedValue as StatefulComputedValue<Any?, Any?>,
                    valueToObserveIndex = toObserveIndex,
                    valueEvent = event as ValueEvent<Any?>,
                )
            )
        }
    }

    /**
     * Every handled event feeds all five collections, whatever its kind.
     */
    private suspend fun updateDependents(event: ValueEvent<Any?>) {
        updateValidationsToInvalidate(event.path)
        updateStatefulValidationsToUpdate(event)
        updateExternalIssuesToRemove(event.path)
        updateComputedValuesToUpdate(event)
        updateStatefulComputedValuesToUpdate(event)
    }

    /**
     * The state is created before dependents are gathered and the event is emitted, so listeners
     * find it in place.
     */
    private suspend fun handleSchemaInitEvent(event: ValueEvent.Init<Any?>) {
        initState(event.path, event.schema)
        updateDependents(event)
        formManager.eventsBus.emit(event)
    }

    /**
     * The written value's own validations are invalidated first, then everything that depends on
     * it.
     */
    private suspend fun handleSchemaChangeEvent(event: ValueEvent.Change<Any?>) {
        invalidateLocalValidations(event.path)
        updateDependents(event)
        formManager.eventsBus.emit(event)
    }

    /**
     * The whole subtree is destroyed first, then the parent's slot for this key is cleared. A
     * missing parent state skips only the clearing.
     */
    private suspend fun handleSchemaDestroyEvent(event: ValueEvent.Destroy<Any?>) {
        destroyState(event.path)
        val parentState =
            stateInfo(event.path.parent())
                .singleOrNull()
                ?.state as ParentState?
        val fragment = event.path.lastFragment as AbsolutePathFragment.Id
        if (parentState != null) {
            // A collection may already have dropped this entry, as in handleSchemaRemoveEvent;
            // the check avoids clearing a key it no longer holds.
            if ((parentState !is CollectionState) || parentState.hasState(fragment)) {
                parentState.setState(
                    key = fragment,
                    state = null,
                )
            }
        }
        updateDependents(event)
        formManager.eventsBus.emit(event)
    }

    /**
     * event.path is the collection itself, so this invalidates the collection's own validations
     * after an element is added.
     */
    private suspend fun handleSchemaAddEvent(event: ValueEvent.Add<Any?, Any?>) {
        invalidateLocalValidations(event.path)
        updateDependents(event)
        formManager.eventsBus.emit(event)
    }

    /**
     * The removed element lives at event.path + event.id. Its subtree is destroyed before its slot
     * is removed, and the collection's own validations are invalidated afterwards.
     */
    private suspend fun handleSchemaRemoveEvent(event: ValueEvent.Remove<Any?, Any?>) {
        val parentState =
            stateInfo(event.path)
                .single()
                .state as CollectionState
        destroyState(event.path + event.id)
        parentState.removeState(event.id)
        invalidateLocalValidations(event.path)
        updateDependents(event)
        formManager.eventsBus.emit(event)
    }
}
