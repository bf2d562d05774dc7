/*
 * Reads one value under a read access to the value tree and hands it, cast to T, to the caller's
 * handler, whose result is the action's result.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.flow.single
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType

/** Passes the value at [path] (which must match exactly one value) to [valueHandler]. */
internal class GetAction<T, TResult>(
    formManager: FormManager,
    private val path: AbsolutePath,
    private val valueHandler: suspend (T) -> TResult
) : ValueStateAction<TResult>(formManager) {
    override val accesses: List<ActionAccess> = listOf(AccessValueStateTree(ActionAccessType.Read))
    /**
     * The value and all of its descendants are declared, since the handler receives the whole
     * value below path.
     */
    override val accessedPaths: List<AbsolutePath> = listOf(path + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "Get($path)"

    /**
     * single() throws when path matches no value or more than one.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun runValueState(): TResult = valueHandler(valueInfo(path).single().value as T)
}
