/*
 * Builds an Info for every value matching a path and hands them as a flow to the caller's handler,
 * whose result is the action's result. Each Info combines the value, its schema, its path and
 * schema path, its dirty and touched flags, its issues, its validation status and its display
 * status. The accesses declare a read of every kind of state that Info reports, so no writer of
 * those states runs alongside.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.FormManager
import tech.elrator.kform.Info
import tech.elrator.kform.LocatedValidationError
import tech.elrator.kform.LocatedValidationFailure
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.LocatedValidationWarning
import tech.elrator.kform.Schema
import tech.elrator.kform.ValidationError
import tech.elrator.kform.ValidationFailure
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationWarning
import tech.elrator.kform.internal.AccessDescendantsDisplayingIssues
import tech.elrator.kform.internal.AccessIsDirty
import tech.elrator.kform.internal.AccessIsTouched
import tech.elrator.kform.internal.AccessValidationState
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

/** Passes the values matching [path], with their state, to [infoHandler]. */
internal class InfoAction<TResult>(
    formManager: FormManager,
    private val path: AbsolutePath,
    private val infoHandler: suspend (Flow<Info<*>>) -> TResult
) : ValueStateAction<TResult>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessIsTouched(ActionAccessType.Read),
        AccessIsDirty(ActionAccessType.Read),
        AccessValidationState(ActionAccessType.Read),
        AccessDescendantsDisplayingIssues(ActionAccessType.Read)
    )
    /**
     * The value and all its descendants are declared, as each matching value is passed whole.
     */
    override val accessedPaths: List<AbsolutePath> = listOf(path + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "Info($path)"

    /**
     * The map is lazy: each Info is built only as the handler collects the flow, reading the state
     * at that moment.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun runValueState(): TResult = infoHandler(valueStateInfo(path).map { info ->
        val state = info.state as StateImpl
        // Issues are turned into their unlocated form; the dirty, touched, validation and display
        // state all come from the same state object.
        Info(
            info.value,
            info.schema as Schema<Any?>,
            info.path,
            info.schemaPath,
            state.isDirty,
            state.isTouched,
            state.issues().map { it.toValidationIssue() },
            state.validationStatus,
            state.displayStatus()
        )
    })

    // Info lists the issues of its own value, so the path and dependencies are left out.
    private fun LocatedValidationIssue.toValidationIssue(): ValidationIssue = when (this) {
        is LocatedValidationError -> ValidationError(code, data)
        is LocatedValidationWarning -> ValidationWarning(code, data)
        is LocatedValidationFailure -> ValidationFailure(code, data)
    }
}
