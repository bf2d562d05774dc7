/*
 * Read-only action that passes the values matching the path to the handler. It declares read
 * access to the value-state tree over the path with a recursive wildcard appended. The handler's
 * result becomes the action's result.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.flow.Flow
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.FormManager
import tech.elrator.kform.ValueInfo
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType

/** Passes the values matching [path] to [infoHandler]. */
internal class ValueInfoAction<TResult>(
    formManager: FormManager,
    private val path: AbsolutePath,
    private val infoHandler: suspend (Flow<ValueInfo<*>>) -> TResult
) : ValueStateAction<TResult>(formManager) {
    override val accesses: List<ActionAccess> = listOf(AccessValueStateTree(ActionAccessType.Read))
    /**
     * Declares the whole subtree under the path as read.
     */
    override val accessedPaths: List<AbsolutePath> = listOf(path + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "ValueInfo($path)"

    /**
     * The handler receives the flow itself rather than a collected list.
     */
    override suspend fun runValueState(): TResult = infoHandler(valueInfo(path))
}
