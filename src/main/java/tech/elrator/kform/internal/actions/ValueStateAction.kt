/*
 * Base class for form actions that work on values and state. A subclass does its work in
 * runValueState and, along the way, records per-path changes to the counts of errors and warnings
 * shown by descendants, using the companion helpers and the descendantsDisplayingIssuesToUpdate
 * map. The run method then hands all recorded entries to a single
 * UpdateDescendantsDisplayingIssuesAction, scheduled after the subclass finishes. The remaining
 * helpers pass the manager's schema, value and state to the shared info functions.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.flow.Flow
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.Computation
import tech.elrator.kform.FormManager
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaInfo
import tech.elrator.kform.StateInfo
import tech.elrator.kform.ValidationIssueSeverity
import tech.elrator.kform.ValueInfo
import tech.elrator.kform.ValueStateInfo
import tech.elrator.kform.internal.computationDependenciesInfo
import tech.elrator.kform.internal.schemaInfoImpl
import tech.elrator.kform.internal.stateInfoImpl
import tech.elrator.kform.internal.valueInfoImpl
import tech.elrator.kform.internal.valueStateInfoImpl

internal abstract class ValueStateAction<T>(formManager: FormManager) : FormManagerAction<T>(formManager) {
    companion object {
        /**
         * getOrPut keeps one entry per path, so repeated calls add into the same counters. For
         * example, +1 error and then -1 error nets 0, but the entry still exists and is still
         * scheduled.
         */
        fun updateDescendantsDisplayingIssues(
            descendantsDisplayingIssuesToUpdate: MutableMap<AbsolutePath, DescendantsDisplayingIssuesToUpdate>,
            path: AbsolutePath,
            displayingErrors: Int = 0,
            displayingWarnings: Int = 0
        ) {
            val toUpdate =
                descendantsDisplayingIssuesToUpdate.getOrPut(path) {
                    DescendantsDisplayingIssuesToUpdate(
                        path = path
                    )
                }

            toUpdate.displayingErrors += displayingErrors
            toUpdate.displayingWarnings += displayingWarnings
        }

        /**
         * Only Error and Warning reach a counter. Any other severity adds 0 to both counters but
         * still creates an entry for the path.
         */
        fun updateDescendantsDisplayingIssues(
            descendantsDisplayingIssuesToUpdate: MutableMap<AbsolutePath, DescendantsDisplayingIssuesToUpdate>,
            path: AbsolutePath,
            severity: ValidationIssueSeverity,
            amount: Int
        ) {
            updateDescendantsDisplayingIssues(
                descendantsDisplayingIssuesToUpdate = descendantsDisplayingIssuesToUpdate,
                path = path,
                displayingErrors = if (severity == ValidationIssueSeverity.Error) amount else 0,
                displayingWarnings = if (severity == ValidationIssueSeverity.Warning) amount else 0
            )
        }
    }

    /**
     * Filled during runValueState and read once at the end of run. It is never cleared here.
     */
    val descendantsDisplayingIssuesToUpdate = mutableMapOf<AbsolutePath, DescendantsDisplayingIssuesToUpdate>()

    final override suspend fun run(): T {
        val result = runValueState()

        // When nothing was recorded, no follow-up action is scheduled at all.
        if (descendantsDisplayingIssuesToUpdate.isNotEmpty()) {
            val action = UpdateDescendantsDisplayingIssuesAction(
                formManager = formManager,
                toUpdate = descendantsDisplayingIssuesToUpdate.values
            )

            // Scheduling happens only after runValueState returns, so the update sees every change
            // made during this action.
            formManager.scheduleAction(action)
        }

        return result
    }

    abstract suspend fun runValueState(): T

    /**
     * Walks up one parent at a time until it reaches the root, giving the ancestors nearest first.
     * A path two levels below the root yields its parent and then the root; the root itself yields
     * an empty list.
     */
    fun parentPaths(path: AbsolutePath): List<AbsolutePath> {
        if (path.isRoot()) {
            return listOf()
        }

        val result = mutableListOf(path.parent())

        while (!result.last().isRoot()) {
            result.add(result.last().parent())
        }

        return result
    }

    fun schemaInfo(path: AbsolutePath): Sequence<SchemaInfo<*>> {
        return schemaInfoImpl(
            formSchema = formManager.formSchema,
            path = path
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun valueInfo(path: AbsolutePath): Flow<ValueInfo<*>> {
        return valueInfoImpl(
            formSchema = formManager.formSchema as Schema<Any?>,
            formValue = formManager.formValue,
            path = path
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun stateInfo(path: AbsolutePath): Sequence<StateInfo<*>> {
        // The `!!` makes this helper, and valueStateInfo, require formState to be non-null.
        // Otherwise a NullPointerException is thrown.
        return stateInfoImpl(
            formSchema = formManager.formSchema as Schema<Any?>,
            formState = formManager.formState!!,
            path = path
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun valueStateInfo(path: AbsolutePath): Flow<ValueStateInfo<*>> {
        return valueStateInfoImpl(
            formSchema = formManager.formSchema as Schema<Any?>,
            formValue = formManager.formValue,
            formState = formManager.formState!!,
            path = path
        )
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun dependenciesInfo(path: AbsolutePath, computation: Computation): Map<String, ValueInfo<*>> {
        return computationDependenciesInfo(
            schema = formManager.formSchema as Schema<Any?>,
            value = formManager.formValue,
            path = path,
            dependencies = computation.dependencies
        )
    }
}
