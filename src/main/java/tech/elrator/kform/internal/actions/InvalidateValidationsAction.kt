package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.StateInfo
import tech.elrator.kform.ValidationStatus
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

/**
 * Drops the cached results of [validations] (whose dependencies changed), so that they run again
 * on the next validation. Values that no longer exist are skipped.
 */
internal class InvalidateValidationsAction(
    formManager: FormManager,
    private val validations: Iterable<ValidationToInvalidate>,
) : ValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = validationStateAccesses

    override val accessedPaths: Set<AbsolutePath> = validations.map { it.validationPath }.toSet()

    override fun toString() = "InvalidateValidations(${validations.joinToString { "${it.validation}@${it.validationPath}" }})"

    override suspend fun runValueState() {
        // A form without a value has nothing that depends on an external context.
        if (formManager.formState == null) return
        for ((validationPath, _, validationIndex) in validations) {
            for (info in stateInfo(validationPath)) invalidateValidation(info, validationIndex)
        }
    }
}

/** Accesses of the actions that change the validation state of values: their issues and statuses. */
internal val validationStateAccesses: List<ActionAccess> = listOf(
    AccessValueStateTree(ActionAccessType.Read),
    AccessValidationState(ActionAccessType.Write),
    AccessIsTouched(ActionAccessType.Read),
    AccessDescendantsDisplayingIssues(ActionAccessType.Read),
)

/**
 * Drops the cached result of validation [validationIndex] of the value of [info] and marks a
 * validated value unvalidated, emitting the changes.
 */
internal suspend fun ValueStateAction<*>.invalidateValidation(info: StateInfo<*>, validationIndex: Int) =
    changeValidationState(info) { state ->
        val hadResult = state.getCachedIssues(validationIndex) != null
        state.removeCachedIssues(validationIndex)
        val wasValidated = state.validationStatus == ValidationStatus.Validated ||
            state.validationStatus == ValidationStatus.ValidatedExceptionally
        if (wasValidated) state.validationStatus = ValidationStatus.Unvalidated
        hadResult || wasValidated
    }

/**
 * Applies [change] to the state of the value of [info] (if it has one) and, when [change] says it
 * changed something, emits the new validation state and updates the display counters.
 */
internal suspend fun ValueStateAction<*>.changeValidationState(info: StateInfo<*>, change: suspend (StateImpl) -> Boolean) {
    val state = info.state as StateImpl? ?: return
    val oldLocalStatus = state.localDisplayStatus()
    val oldStatus = state.displayStatus()
    if (change(state)) {
        ValidateAction.updateValidationState(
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
