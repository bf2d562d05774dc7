package tech.elrator.kform.internal.actions

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.toList
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.FormManager
import tech.elrator.kform.Path
import tech.elrator.kform.StatefulComputedValue
import tech.elrator.kform.internal.AccessExternalContext
import tech.elrator.kform.internal.AccessStatefulComputedValueDeferredState
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl
import tech.elrator.kform.internal.computationExternalContexts
import tech.elrator.kform.schemas.ComputedSchema

/**
 * Recomputes the computed values at [paths] (possibly patterns, or gone) and writes each one whose
 * value changed, so the write raises its events as usual.
 */
internal class ComputeValuesAction(
    formManager: FormManager,
    private val paths: Iterable<AbsolutePath>,
) : WriteValueStateAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = super.accesses + listOf(
        AccessExternalContext(ActionAccessType.Read),
        AccessStatefulComputedValueDeferredState(ActionAccessType.Write),
    )

    /** The written values with their parents, and the values they depend on. */
    override val accessedPaths: Set<AbsolutePath> = buildSet {
        for (path in paths) {
            if (!path.isRoot()) add(path.parent())
            add(path + Path.DESCENDANTS)
            for (info in schemaInfo(path)) {
                val schema = info.schema as? ComputedSchema<*> ?: continue
                schema.computedValue.dependencies.values.forEach { add(info.queriedPath.resolve(it.path)) }
            }
        }
    }

    override fun toString() = "ComputeValues(${paths.joinToString()})"

    @Suppress("UNCHECKED_CAST")
    override suspend fun runWriteValueState() {
        // A form without a value has nothing that depends on an external context.
        if (formManager.formState == null) return
        for (path in paths) {
            // Listed first, as the writes below change the values being walked.
            for (info in valueStateInfo(path).toList()) {
                val schema = info.schema as? ComputedSchema<*> ?: continue
                val computedValue = schema.computedValue as ComputedValue<Any?>
                val context = ComputedValueContext(
                    schema,
                    info.path,
                    info.schemaPath,
                    dependenciesInfo(info.path, computedValue),
                    computationExternalContexts(computedValue, formManager.externalContexts),
                )
                val value = try {
                    if (computedValue is StatefulComputedValue<*, *>) {
                        computedValue as StatefulComputedValue<Any?, Any?>
                        val state = info.state as StateImpl
                        // The state is created on first computation and then kept up to date by the
                        // observers.
                        val deferredState = state.statefulComputedValueDeferredState
                            ?: CompletableDeferred(with(computedValue) { context.initState() }).also {
                                state.statefulComputedValueDeferredState = it
                            }
                        with(computedValue) { context.computeFromState(deferredState.await()) }
                    } else {
                        with(computedValue) { context.compute() }
                    }
                } catch (e: Throwable) {
                    // Only the cancellation of this action propagates; a failing computed value
                    // keeps its old value and the rest of the batch is still computed.
                    if (e is CancellationException) currentCoroutineContext().ensureActive()
                    FormManager.logger.debug { "At '${info.path}': Computed value '$computedValue' failed ($e)" }
                    continue
                }
                // Writing an unchanged value would only compute it again, forever.
                if (value != info.value) {
                    setOnParent(if (info.path.isRoot()) null else info.path.parent(), info.path.lastFragment, value)
                }
            }
        }
    }
}
