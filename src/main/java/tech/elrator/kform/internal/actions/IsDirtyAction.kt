/*
 * Answers whether at least one value matching a path is dirty, reading the value tree and the
 * dirty flags.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.AccessIsDirty
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.StateImpl

/** Whether some value matching [path] is dirty. */
internal class IsDirtyAction(
    formManager: FormManager,
    private val path: AbsolutePath
) : ValueStateAction<Boolean>(formManager) {
    override val accesses: List<ActionAccess> = listOf(
        AccessValueStateTree(ActionAccessType.Read),
        AccessIsDirty(ActionAccessType.Read)
    )
    /**
     * Only the matched values' own flags are read, so no descendant path is declared.
     */
    override val accessedPaths: List<AbsolutePath> = listOf(path)

    override fun toString() = "IsDirty($path)"

    /**
     * A value without a state counts as not dirty, since the null-safe read then compares null
     * with true.
     */
    override suspend fun runValueState(): Boolean =
        stateInfo(path).any { (it.state as StateImpl?)?.isDirty == true }
}
