/*
 * Reads the single value at a path and returns the copy made by the clone of that value's own
 * schema, under a read access to the value tree.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.flow.single
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.FormManager
import tech.elrator.kform.Schema
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType

/** Returns a deep copy of the value at [path] (which must match exactly one value). */
internal class GetCloneAction<T>(
    formManager: FormManager,
    private val path: AbsolutePath
) : ValueStateAction<T>(formManager) {
    override val accesses: List<ActionAccess> = listOf(AccessValueStateTree(ActionAccessType.Read))
    override val accessedPaths: List<AbsolutePath> = listOf(path + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "GetClone($path)"

    @Suppress("UNCHECKED_CAST")
    override suspend fun runValueState(): T {
        // single() throws when the path matches no value or several.
        val info = valueInfo(path).single()
        // The schema is cast to take Any? so clone accepts the value; the cast to T is unchecked,
        // so a wrong T only fails where the caller uses the result.
        return (info.schema as Schema<Any?>).clone(info.value) as T
    }
}
